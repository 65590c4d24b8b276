/*
 * Shows a remote-control screen for what is being sent to the Chromecast, with the title, subtitle
 * and route read from the JSON in CastHub.info and two arrows that call LiveCast.step with +1 or
 * -1. A main-thread Handler repaints every second between onResume and onPause. The screen closes
 * itself as soon as LiveCast reports nothing active or the info is null.
 */
package com.dalrodor.tv

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Mando del Chromecast (destino de su notificación): qué se envía y cambio de canal. */
class CastControlActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var titulo: TextView
    private lateinit var subtitulo: TextView
    private lateinit var via: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        fun texto(sp: Float) = TextView(this).apply { textSize = sp; setTextColor(Color.WHITE); gravity = Gravity.CENTER }
        titulo = texto(24f); subtitulo = texto(16f); via = texto(13f)
        // The arrow side is 72 dp turned into pixels with the screen density, for example 72 × 2.0
        // = 144 px on a density-2 screen; a positive paso labels it as the next channel.
        fun flecha(tipo: Int, paso: Int) = IconView(this, tipo, Color.WHITE).apply {
            layoutParams = LinearLayout.LayoutParams((72 * d).toInt(), (72 * d).toInt())
            isClickable = true
            contentDescription = if (paso > 0) "Canal siguiente" else "Canal anterior"
            // Repaints at once instead of waiting up to a second for the next tick.
            setOnClickListener { LiveCast.step(paso); pintar() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            addView(flecha(IconView.UP, 1))
            addView(titulo); addView(subtitulo); addView(via)
            addView(flecha(IconView.DOWN, -1))
        })
    }

    /**
     * Starts the loop: run paints now and posts itself again one second later.
     */
    override fun onResume() { super.onResume(); tick.run() }

    /**
     * Removing the pending callback ends the loop, so nothing repaints while the screen is hidden.
     */
    override fun onPause() { super.onPause(); handler.removeCallbacks(tick) }

    // El banner cambia por su cuenta (sintonía, guía, errores): se repinta cada segundo.
    private val tick = object : Runnable {
        override fun run() { pintar(); handler.postDelayed(this, 1000) }
    }

    private fun pintar() {
        val o = CastHub.info
        // Nothing left to control, so the screen closes rather than showing stale text.
        if (!LiveCast.active() || o == null) { finish(); return }
        titulo.text = o.optString("title")
        subtitulo.text = o.optString("subtitle")
        via.text = o.optString("via")
    }
}
