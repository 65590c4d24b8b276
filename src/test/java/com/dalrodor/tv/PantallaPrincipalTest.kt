/*
 * Checks MainActivity's WebView shell: the URL it loads, what the JavaScript bridge saves and
 * schedules, how notice intents open an item page, and how LegacyTls handles certificate errors.
 * The first test initialises the test WorkManager before any activity exists, so the bridge's
 * scheduling goes to it. The second test changes Build.VERSION.SDK_INT and the JVM-wide default
 * SSL socket factory, and restores both in finally.
 */
package com.dalrodor.tv

import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalrodor.tv.stubs.ServidorFalso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class PantallaPrincipalTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val srv = ServidorFalso().start()

    @After fun parar() = srv.stop()

    @Test fun cargaLaWebDelServidorYLaPaginaGuardaSesionYAvisos() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // Sin servidor guardado: la dirección de fábrica.
        val primera = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no server saved, the page comes from the server_url resource plus /web/.
        assertEquals(ctx.getString(R.string.server_url) + "/web/", shadowOf(primera.web).lastLoadedUrl)

        val puente = shadowOf(primera.web).getJavascriptInterface("DalroDor") as MainActivity.Puente
        puente.sesion(srv.base + "/", "u1", "MediaBrowser Token=\"${srv.token}\"")
        puente.avisos(true)
        val p = ctx.getSharedPreferences(EstrenosWorker.PREFS, Context.MODE_PRIVATE)
        assertTrue(p.getBoolean("avisos", false))
        assertEquals("u1", p.getString("user", null))
        assertTrue(Descargas.validas(ctx))
        // avisos(true) is expected to enqueue exactly one entry under the unique name
        // "vs-estrenos".
        val trabajo = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("vs-estrenos").get()
        assertEquals(1, trabajo.size)

        // Un aviso abre la ficha: en frío y con la pantalla ya abierta.
        val aviso = Intent(ctx, MainActivity::class.java).putExtra("openItem", "serie1")
        val ctl = Robolectric.buildActivity(MainActivity::class.java, aviso).setup()
        assertEquals(srv.base + "/web/#/details?id=serie1", shadowOf(ctl.get().web).lastLoadedUrl)
        // An intent sent to the running activity also reloads the page at the new item.
        ctl.newIntent(Intent(aviso).putExtra("openItem", "peli1"))
        assertEquals(srv.base + "/web/#/details?id=peli1", shadowOf(ctl.get().web).lastLoadedUrl)

        puente.avisos(false)
        // avisos(false) cancels that work, and a cancelled state counts as finished.
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("vs-estrenos").get().all { it.state.isFinished })
    }

    @Test fun conexionesSegurasEnSistemasAntiguos() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val error = mock(SslError::class.java)
        val handler = mock(SslErrorHandler::class.java)
        // The error's host differs from the host given to checkWebView in both calls below.
        org.mockito.Mockito.`when`(error.url).thenReturn("https://otro.example.org/")
        // En un sistema nuevo no se acepta nunca un certificado que no es de confianza.
        LegacyTls.checkWebView(act, "example.org", error, handler)
        verify(handler).cancel()

        val antes = HttpsURLConnection.getDefaultSSLSocketFactory()
        // SDK_INT is changed through reflection to act as an old system; finally puts it back.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 23)
        try {
            // Un sistema antiguo: las raíces ISRG se añaden a las conexiones HTTPS.
            LegacyTls.install(ctx)
            // install is expected to replace the process-wide default factory.
            assertNotSame(antes, HttpsURLConnection.getDefaultSSLSocketFactory())
            // Y un host que no es el del servidor se rechaza.
            val h2 = mock(SslErrorHandler::class.java)
            LegacyTls.checkWebView(act, "dalrodor.com", error, h2)
            verify(h2).cancel()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
            HttpsURLConnection.setDefaultSSLSocketFactory(antes)
        }
    }
}
