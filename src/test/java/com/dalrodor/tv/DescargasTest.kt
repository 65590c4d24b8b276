/*
 * Drives the offline-download flow end to end under Robolectric against a local ServidorFalso. The
 * web page's JavaScript bridge queues downloads, DescargasService runs them once the network
 * allows, and DescargasActivity and OfflinePlayerActivity list and play the results. Network state
 * is faked by red. The single test is order-dependent: service intents recorded by Robolectric
 * must be delivered by hand, and the server is stopped before playback so the offline player is
 * checked without it.
 */
package com.dalrodor.tv

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.scheduler.Requirements
import com.dalrodor.tv.stubs.ServidorFalso
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DescargasTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 builds a new instance for each test, so each test starts its own server on a fresh
     * loopback port and stops it in parar.
     */
    private val srv = ServidorFalso().start()

    @After fun parar() = srv.stop()

    // Red validada, con wifi o con datos móviles.
    private fun red(wifi: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Only the wifi case is marked not metered. The test relies on that difference to see a
        // download wait in the queue on mobile data and then run on wifi.
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        // setActiveNetworkInfo must come first, because activeNetwork is read here and in the next
        // line.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Setting the capabilities does not notify anyone by itself. Calling each registered
        // callback is what lets listeners that are already running see a switch from mobile data
        // to wifi.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /**
     * Uses a 40-second limit, and on timeout reports the current download states and every call
     * the server received.
     */
    private fun esperar(que: () -> Boolean) = esperar(40, { "" + Descargas.manager(ctx).currentDownloads.map { it.state } + srv.llamadas }, que)

    private fun meta(id: String, titulo: String) = JSONObject().put("title", titulo).put("subtitle", "2024")
        .put("subs", JSONArray().put(JSONObject().put("file", "es.vtt").put("lang", "es").put("label", "Español")
            .put("url", "${srv.base}/Videos/$id/Subtitles/es.vtt")))
        .toString()

    private fun vista(a: android.app.Activity) = a.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)

    /**
     * Assumes DescargasActivity shows a ScrollView holding one LinearLayout whose children are all
     * LinearLayout rows. Any other shape fails the casts.
     */
    private fun filas(a: DescargasActivity): List<LinearLayout> {
        val lista = (vista(a) as ScrollView).getChildAt(0) as LinearLayout
        return (0 until lista.childCount).map { lista.getChildAt(it) as LinearLayout }
    }

    private fun textos(a: DescargasActivity) = filas(a).map { (it.getChildAt(0) as TextView).text.toString() }

    @Test fun descargaYVeSinConexion() {
        red(wifi = false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val puente = shadowOf(main.web).getJavascriptInterface("DalroDor") as MainActivity.Puente
        // Con datos móviles se queda en cola esperando wifi.
        puente.descargar("peli1", "${srv.base}/Items/peli1/Download?api_key=${srv.token}", meta("peli1", "El Faro"))
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("En cola: empezará en cuanto haya wifi"))
        assertEquals("window.vsDownloadChanged && window.vsDownloadChanged('peli1')", shadowOf(main.web).lastEvaluatedJavascript)
        // The subtitle is already saved in the item's extra folder while the video itself is still
        // queued.
        assertTrue(File(Descargas.extraDir(ctx, "peli1"), "es.vtt").readText().contains("El Faro"))
        // "nada" is expected to end in the failed state further on. Its metadata reuses peli1's
        // subtitle URL, so that subtitle fetch still succeeds.
        puente.descargar("nada", "${srv.base}/Items/nada/Download?api_key=${srv.token}", meta("peli1", "No Existe"))

        // Robolectric only records the services each descargar call starts. The two intents are
        // taken in order and delivered by hand: the first by creating the service, the second
        // through onStartCommand with a new start id.
        val anadir = listOf(shadowOf(ctx).nextStartedService, shadowOf(ctx).nextStartedService)
        val servicio = Robolectric.buildService(DescargasService::class.java, anadir[0]).create().startCommand(0, 1).get()
        servicio.onStartCommand(anadir[1], 0, 2)
        esperar { Descargas.manager(ctx).downloadIndex.getDownload("nada") != null }
        // El aviso fijo del servicio dice qué falta.
        val aviso = DescargasService::class.java.getDeclaredMethod("getForegroundNotification", MutableList::class.java, Int::class.java)
            .apply { isAccessible = true }
        fun fijo(falta: Int) = (aviso.invoke(servicio, Descargas.manager(ctx).currentDownloads, falta) as Notification).extras.getCharSequence("android.bigText").toString()
        assertEquals("Esperando wifi para seguir descargando", fijo(Descargas.manager(ctx).notMetRequirements))
        assertEquals("Esperando conexión a internet", fijo(Requirements.NETWORK))
        assertEquals("Descargando para ver sin conexión", fijo(0))

        // Llega el wifi: se descargan; una sale bien y la otra no.
        red(wifi = true)
        esperar { Descargas.get(ctx, "peli1")?.state == Download.STATE_COMPLETED && Descargas.get(ctx, "nada")?.state == Download.STATE_FAILED }
        // Runs pending main-looper work, so notifications posted from download callbacks are
        // present before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        val avisos = shadowOf(nm).allNotifications.map { it.extras.getString("android.title") }
        assertTrue(avisos.toString(), "✅ Lista para ver sin conexión" in avisos && "No se pudo descargar" in avisos)

        // «Mis descargas» las lista con su estado.
        val lista = Robolectric.buildActivity(DescargasActivity::class.java).setup().get()
        // Compared as a set because the order of the rows is not checked.
        assertEquals(setOf("El Faro · 2024\nLista para ver", "No Existe · 2024\nNo se pudo descargar"), textos(lista).toSet())

        // Se ve sin red, con sus subtítulos, desde donde se dejó.
        Descargas.guardarPosicion(ctx, "peli1", 1000, 2000)
        val lin = filas(lista)[textos(lista).indexOf("El Faro · 2024\nLista para ver")]
        lin.getChildAt(0).performClick()
        // This intent is kept and reused later to open the player again, once without a session
        // and once with one.
        val abre = shadowOf(lista).nextStartedActivity
        assertEquals("peli1", abre.getStringExtra(OfflinePlayerActivity.EXTRA_ID))
        // From here on the server is down, so playback must come from local files only.
        srv.stop()
        // Una que no terminó no se abre; y sin sesión reciente con el servidor, han caducado.
        filas(lista)[textos(lista).indexOf("No Existe · 2024\nNo se pudo descargar")].getChildAt(0).performClick()
        assertTrue(Robolectric.buildActivity(OfflinePlayerActivity::class.java, shadowOf(lista).nextStartedActivity).setup().get().isFinishing)
        assertEquals("Esta descarga todavía no está lista.", ShadowToast.getTextOfLatestToast())
        // The same completed item is refused with the expired message until the bridge's sesion
        // call records a session. That call succeeds even though the server is already stopped.
        assertTrue(Robolectric.buildActivity(OfflinePlayerActivity::class.java, abre).setup().get().isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tus descargas han caducado"))
        puente.sesion(srv.base, "u1", "MediaBrowser Token=\"${srv.token}\"")
        val jugador = Robolectric.buildActivity(OfflinePlayerActivity::class.java, abre).setup().get()
        val exo = (vista(jugador) as PlayerView).player!!
        esperar { exo.playbackState == Player.STATE_READY }
        assertFalse(jugador.isFinishing)
        assertTrue(exo.currentPosition >= 1000)
        assertEquals(1, exo.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.size)

        // Borrar una.
        ((lin.getChildAt(1)) as Button).performClick()
        val borrar = shadowOf(ctx).nextStartedService
        servicio.onStartCommand(borrar, 0, 3)
        esperar { Descargas.get(ctx, "peli1") == null }
        // Removing the download also deletes its extra folder, along with the subtitle saved
        // there.
        assertFalse(Descargas.extraDir(ctx, "peli1").exists())
    }
}
