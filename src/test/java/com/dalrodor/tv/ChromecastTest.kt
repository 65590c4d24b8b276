/*
 * Robolectric tests of sending live TV to a Chromecast, using ServidorFalso and ChromecastFalso.
 * The first test is one long scenario in which each step relies on the state left by the previous
 * one: a direct send, stepping to a channel played through the server, the remote-control screen,
 * repeated playback errors, a rejected load, stopping with and without a server tune in flight,
 * and sending with no session. Progress is awaited by polling CastHub.info and the server's call
 * log. The second test checks the Cast options and the route chooser dialog.
 */
package com.dalrodor.tv

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.dalrodor.tv.stubs.ChromecastFalso
import com.dalrodor.tv.stubs.ServidorFalso
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChromecastTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val srv = ServidorFalso().start()

    /**
     * Ending LiveCast after each test keeps a send from carrying over into the next one.
     */
    @After fun parar() { LiveCast.end(); srv.stop() }

    /**
     * The banner and the server call log are passed as the detail text for a wait.
     */
    private fun esperar(que: () -> Boolean) = esperar(detalle = { "" + CastHub.info + srv.llamadas }, que = que)

    /**
     * Each channel is named "Canal" plus its first id without the "canal" prefix, so ids
     * ["canal5", "canal1"] give "Canal 5".
     */
    private fun payload(vararg canales: List<String>) = JSONObject().put("jf", srv.base).put("token", srv.token)
        .put("userId", "u1").put("deviceId", "movil1").put("deviceName", "Móvil")
        .put("channels", JSONArray(canales.map { ids ->
            JSONObject().put("name", "Canal " + ids[0].removePrefix("canal")).put("logo", "").put("ids", JSONArray(ids))
        })).toString()

    /**
     * The Puente comes from the JavaScript interface registered on a freshly launched
     * MainActivity's WebView.
     */
    private fun puente() = shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get().web)
        .getJavascriptInterface("DalroDor") as MainActivity.Puente

    @Test fun enviaLaTeleAlChromecastYCambiaDeCanal() {
        val tele = ChromecastFalso()
        tele.conectar(ctx)
        val puente = puente()
        // Index 0 sends canal5 first, and the direct URL reaches the Chromecast.
        puente.enviarDirecto(payload(listOf("canal5"), listOf("canal3")), 0)
        esperar { CastHub.info?.optString("via") == "Directo" }
        assertEquals("Enviando al Chromecast", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("https://emisiones.example.org/canal5/master.m3u8"), tele.cargas)
        assertEquals(0, JSONObject(puente.enviando()!!).getInt("index"))

        LiveCast.step(1)
        esperar { CastHub.info?.optString("via") == "Por servidor" }
        assertEquals("Canal 3", CastHub.info!!.optString("title"))
        assertEquals(2, srv.abierto.size)

        // El mando: muestra lo que se envía y cambia de canal con las flechas.
        val mando = Robolectric.buildActivity(CastControlActivity::class.java).setup().get()
        // Child order follows CastControlActivity's layout: 0 up arrow, 1 title, 2 subtitle, 3
        // route, 4 down arrow.
        val vistas = mando.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        assertEquals("Canal 3", (vistas.getChildAt(1) as TextView).text)
        assertEquals("Por servidor", (vistas.getChildAt(3) as TextView).text)
        (vistas.getChildAt(4) as IconView).performClick()
        esperar { CastHub.info?.optString("via") == "Directo" && srv.abierto.isEmpty() }
        assertEquals("Canal 5", CastHub.info!!.optString("title"))

        // Errores de reproducción por el servidor: reconecta y, al tercero, se da por perdida.
        LiveCast.step(1)
        esperar { CastHub.info?.optString("via") == "Por servidor" }
        // The first two playback errors show the reconnecting text and cause a new load; the third
        // is final.
        for (i in 1..2) {
            tele.errorDeReproduccion()
            assertEquals("Reconectando…", CastHub.info!!.optString("subtitle"))
            val antes = tele.cargas.size
            esperar { tele.cargas.size > antes && CastHub.info!!.optString("via") == "Por servidor" }
        }
        tele.errorDeReproduccion()
        assertEquals("Se ha perdido la señal. Prueba otro canal.", CastHub.info!!.optString("subtitle"))

        // Si el Chromecast rechaza la carga: por el servidor y luego el siguiente id.
        tele.acepta = false
        tele.cargas.clear()
        puente.enviarDirecto(payload(listOf("canal5", "canal1")), 0)
        esperar { ShadowToast.getTextOfLatestToast() == "No se pudo enviar: «Canal 5» no está disponible ahora mismo" }
        assertEquals(listOf("emisiones.example.org", "/videos/canal5/live.m3u8", "/videos/canal1/live.m3u8"),
            tele.cargas.map { android.net.Uri.parse(it).let { u -> if (u.host == "127.0.0.1") u.path else u.host } })

        // Parar cierra todo en el servidor.
        tele.acepta = true
        puente.enviarDirecto(payload(listOf("canal3")), 0)
        esperar { CastHub.info?.optString("title") == "Canal 3" && CastHub.info?.optString("via") == "Por servidor" }
        puente.pararEnvio()
        // Runs the posted stop on the main looper before checking that nothing is being sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, puente.enviando())
        esperar { srv.abierto.isEmpty() }
        // Parar con la sintonía por el servidor en vuelo: lo que abrió se cierra igual.
        val cierres = srv.llamadas.count { it.startsWith("POST /LiveStreams/Close") }
        val n = srv.llamadas.size
        puente.enviarDirecto(payload(listOf("canal3")), 0)
        // Polls for up to 500 × 20 ms = 10 s until a PlaybackInfo call appears after the earlier
        // calls, so the stop lands while the server tune is in flight.
        for (i in 1..500) if (srv.llamadas.drop(n).any { "PlaybackInfo" in it }) break else Thread.sleep(20)
        puente.pararEnvio()
        esperar { srv.llamadas.count { it.startsWith("POST /LiveStreams/Close") } > cierres && srv.abierto.isEmpty() }

        // Sin sesión no hay a dónde enviar.
        tele.desconectar()
        puente.enviarDirecto(payload(listOf("canal3")), 0)
        esperar { ShadowToast.getTextOfLatestToast() == "No se pudo enviar: el Chromecast se ha desconectado" }
        esperar { srv.abierto.isEmpty() }
    }

    @Test fun opcionesYSelectorDelChromecast() {
        val o = CastOptionsProvider().getCastOptions(ctx)
        assertEquals("CC1AD845", o.receiverApplicationId)
        val n = o.castMediaOptions!!.notificationOptions!!
        assertEquals(4, n.actions.size)
        // The compact notification shows the actions at indices 0, 1 and 2 of the four.
        assertEquals(listOf(0, 1, 2), n.compatActionIndices.toList())
        assertEquals(10_000L, n.skipStepMs)
        assertEquals(CastControlActivity::class.java.name, n.targetActivityClassName)

        puente().elegirChromecast()
        // Runs the posted dialog creation before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowDialog.getLatestDialog() as MediaRouteChooserDialog
        assertTrue(d.isShowing)
        assertEquals(CastSelectorProvider(), d.routeSelector)
    }
}
