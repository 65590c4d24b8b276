/*
 * Starts ServidorFalso on loopback, saves its base address as the server preference, launches
 * MainActivity under Robolectric, then prints the URL the WebView loaded and the body fetched from
 * it. It makes no assertions, so it fails only if a step throws.
 */
package com.dalrodor.tv

import android.content.Context
import com.dalrodor.tv.stubs.ServidorFalso
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The start (README): the media-server stand-in on loopback, the app pointed at it, MainActivity launched. */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val srv = ServidorFalso().start()
        // Saved before the activity is built, because onCreate reads this preference to build the
        // first URL.
        RuntimeEnvironment.getApplication().getSharedPreferences(EstrenosWorker.PREFS, Context.MODE_PRIVATE)
            .edit().putString("server", srv.base).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = shadowOf(main.web).lastLoadedUrl
        println("MainActivity cargó $url")
        println(URL(url).readText())
        srv.stop()
    }
}
