package com.dalrodor.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class PiezasTest {
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun iconosDelReproductor() {
        fun dibujo(tipo: Int): Bitmap {
            val v = IconView(RuntimeEnvironment.getApplication(), tipo, Color.RED)
            v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            v.layout(0, 0, 100, 100)
            return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }
        // Play es un triángulo relleno en el centro; pausa deja el hueco central entre sus barras.
        assertEquals(Color.RED, dibujo(IconView.PLAY).getPixel(50, 50))
        assertEquals(Color.TRANSPARENT, dibujo(IconView.PAUSE).getPixel(50, 50))
        assertEquals(Color.RED, dibujo(IconView.PAUSE).getPixel(30, 50))
        // Flecha arriba: el vértice arriba del centro; abajo, al revés.
        assertEquals(Color.RED, dibujo(IconView.UP).getPixel(50, 35))
        assertEquals(Color.TRANSPARENT, dibujo(IconView.UP).getPixel(50, 65))
        assertEquals(Color.RED, dibujo(IconView.DOWN).getPixel(50, 65))
    }

    @Test fun cacheDePrevisualizacionPorBytes() {
        val c = TrickCache()
        val mib = 1024 * 1024
        for (i in 0 until 12) c.put(i, ByteArray(mib))
        c.get(0)
        c.put(12, ByteArray(mib))
        // Caben 12 MiB: sale la menos usada hace más tiempo (la 1), no la 0 recién leída.
        assertEquals(12 * mib, c.size())
        assertNull(c.get(1))
        assertNotNull(c.get(0))
        c.put(13, ByteArray(12 * mib + 1))
        assertNull(c.get(13))
    }
}
