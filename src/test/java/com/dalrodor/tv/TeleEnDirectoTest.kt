/*
 * Plays live channels in LiveTvActivity against ServidorFalso and walks through its fallbacks: a
 * direct HLS path, then the server's live-stream bridge when that fails, then an unavailable
 * message when neither works, and finally a quality cap that forces a transcode. srv.abierto lists
 * the streams and encodings the server holds open, and the test checks that switching channels and
 * destroying the activity close them. Keys go straight to onKeyDown, and each step waits for the
 * previous one, because the channel index carries over.
 */
package com.dalrodor.tv

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.dalrodor.tv.stubs.ServidorFalso
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TeleEnDirectoTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val srv = ServidorFalso().start()

    @After fun parar() = srv.stop()

    private fun esperar(que: () -> Boolean) = esperar(detalle = { srv.llamadas }, que = que)

    /**
     * The channel name comes from the id ("canal1" becomes "Canal 1"), and each channel lists only
     * its own id.
     */
    private fun payload(vararg canales: String) = JSONObject().put("jf", srv.base).put("token", srv.token)
        .put("userId", "u1").put("deviceId", "tv1").put("deviceName", "Salón")
        .put("channels", JSONArray(canales.map { id ->
            JSONObject().put("name", id.replace("canal", "Canal ")).put("logo", "${srv.base}/Items/$id/Images/Primary")
                .put("ids", JSONArray().put(id))
        }))

    @Test fun veLosCanalesEnDirectoYPorElPuente() {
        val intent = Intent(ctx, LiveTvActivity::class.java)
            .putExtra(LiveTvActivity.EXTRA_PAYLOAD, payload("canal1", "canal2", "canal3", "canal4").toString())
        val ctl = Robolectric.buildActivity(LiveTvActivity::class.java, intent).setup()
        val tv = ctl.get()
        // Assumes the activity's root ViewGroup has the PlayerView as its first child.
        val exo = ((tv.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as PlayerView).player!!
        fun listo() = exo.playbackState == Player.STATE_READY
        fun tecla(k: Int) = tv.onKeyDown(k, KeyEvent(KeyEvent.ACTION_DOWN, k))
        // The message view is the fifth child of the view that holds nowView.
        fun mensaje() = ((tv.nowView.parent as ViewGroup).getChildAt(4) as android.widget.TextView).text.toString()

        // El primero, en directo, con logo y guía.
        esperar { listo() && tv.logoView.drawable != null && tv.nowView.text.startsWith("Ahora: Noticias") }
        assertTrue(tv.nextView.text.startsWith("Después: Cine de tarde a las "))
        // The direct path worked, so nothing was opened on the server.
        assertTrue(srv.abierto.isEmpty())
        assertEquals("${srv.base}/hls/canal1/master.m3u8", exo.currentMediaItem!!.localConfiguration!!.uri.toString())

        tecla(KeyEvent.KEYCODE_CHANNEL_UP)
        esperar { listo() && tv.nowView.text.startsWith("Ahora: Deportes") }
        assertEquals(1, tv.index)

        // Su ruta directa falla: va por el puente del servidor.
        tecla(KeyEvent.KEYCODE_DPAD_UP)
        esperar { listo() && exo.currentMediaItem!!.localConfiguration!!.uri.path == "/videos/canal3/live.m3u8" }
        assertEquals(2, srv.abierto.size)

        // Ni directo ni puente: no está disponible, y el puente anterior se cerró.
        tecla(KeyEvent.KEYCODE_CHANNEL_UP)
        esperar { mensaje() == "«Canal 4» no está disponible ahora mismo" }
        // abierto emptying shows that canal3's stream and session were closed after canal4 failed.
        esperar { srv.abierto.isEmpty() }

        // Tope de calidad sin variante tan baja: vuelve a abrir por el servidor.
        tecla(KeyEvent.KEYCODE_CHANNEL_UP)
        // CHANNEL_UP from the last channel wraps around to index 0.
        esperar { tv.index == 0 && listo() }
        tecla(KeyEvent.KEYCODE_MENU); tecla(KeyEvent.KEYCODE_MENU); tecla(KeyEvent.KEYCODE_MENU)
        // After three MENU presses the cap is expected to be 480. canal1 has no variant that low,
        // so playback reopens through the server with MaxHeight=480.
        esperar { listo() && exo.currentMediaItem!!.localConfiguration!!.uri.getQueryParameter("MaxHeight") == "480" }
        // The cap is stored per channel, keyed by the lowercased name, in the "vs-live"
        // preferences.
        assertEquals(480, JSONObject(ctx.getSharedPreferences("vs-live", Context.MODE_PRIVATE).getString("calidad", "{}")!!).getInt("canal 1"))
        assertNotNull(srv.llamadas.firstOrNull { it.startsWith("GET /videos/canal1/live.m3u8") })

        // Al salir no queda nada abierto en el servidor.
        ctl.pause().stop().destroy()
        esperar { srv.abierto.isEmpty() }
    }
}
