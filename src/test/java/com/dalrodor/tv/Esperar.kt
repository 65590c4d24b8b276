package com.dalrodor.tv

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Espera a que se cumpla, dejando correr el hilo principal y el reloj de Robolectric.
fun esperar(segundos: Int = 20, detalle: () -> Any? = { "" }, que: () -> Boolean) {
    val fin = System.currentTimeMillis() + segundos * 1000L
    while (!que()) {
        assertTrue("tiempo agotado " + detalle(), System.currentTimeMillis() < fin)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
