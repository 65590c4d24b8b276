/*
 * Lists every download in the media3 DownloadManager index as a row with its title, subtitle and
 * state. Tapping the text opens OfflinePlayerActivity with the download id, and the Borrar button
 * calls Descargas.borrar. pintar rebuilds the whole list on each onStart and on every change or
 * removal the manager reports while the listener is attached, which is between onStart and onStop.
 */
package com.dalrodor.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager

/** «Mis descargas»: cada descarga con su estado; tocarla la abre, y se puede borrar. */
@androidx.annotation.OptIn(UnstableApi::class)
class DescargasActivity : Activity() {

    private lateinit var lista: LinearLayout

    // Sigue los cambios de estado mientras está abierta.
    private val oyente = object : DownloadManager.Listener {
        // Each reported change or removal rebuilds the whole list, not just the affected row.
        override fun onDownloadChanged(m: DownloadManager, d: Download, error: Exception?) = pintar()
        override fun onDownloadRemoved(m: DownloadManager, d: Download) = pintar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Mis descargas"
        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.BLACK); addView(lista) })
    }

    override fun onStart() {
        super.onStart()
        Descargas.manager(this).addListener(oyente)
        pintar()
    }

    override fun onStop() {
        Descargas.manager(this).removeListener(oyente)
        super.onStop()
    }

    /**
     * Queued and stopped downloads fall to the else branch; a non-zero notMetRequirements means
     * the unmetered-network requirement set in Descargas is not met, so the row reads as waiting
     * for wifi.
     */
    private fun estado(m: DownloadManager, d: Download) = when (d.state) {
        Download.STATE_COMPLETED -> "Lista para ver"
        Download.STATE_FAILED -> "No se pudo descargar"
        // An unknown percentage can be negative, and coercion shows it as 0; toInt truncates, so
        // 37.8 shows as 37 %.
        Download.STATE_DOWNLOADING -> "Descargando… " + d.percentDownloaded.coerceAtLeast(0f).toInt() + " %"
        Download.STATE_REMOVING -> "Borrando…"
        else -> if (m.notMetRequirements != 0) "Esperando wifi" else "En cola"
    }

    private fun pintar() {
        // Old rows are removed first, so repeated calls never duplicate them.
        lista.removeAllViews()
        val m = Descargas.manager(this)
        // use closes the cursor even if building a row throws.
        m.downloadIndex.getDownloads().use { c ->
            while (c.moveToNext()) {
                val d = c.download
                val meta = Descargas.meta(d)
                // Empty parts are skipped: a title "Serie" with an empty subtitle gives "Serie",
                // and both present give "Serie · Episodio 2".
                val nombre = listOf(meta.optString("title"), meta.optString("subtitle"))
                    .filter { it.isNotEmpty() }.joinToString(" · ")
                val fila = LinearLayout(this).apply { setPadding(32, 24, 32, 24) }
                fila.addView(TextView(this).apply {
                    text = nombre + "\n" + estado(m, d)
                    textSize = 16f
                    setTextColor(Color.WHITE)
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    setOnClickListener {
                        startActivity(Intent(this@DescargasActivity, OfflinePlayerActivity::class.java)
                            .putExtra(OfflinePlayerActivity.EXTRA_ID, d.request.id))
                    }
                })
                fila.addView(Button(this).apply {
                    text = "Borrar"
                    // The button does not repaint itself; the row goes away when the manager
                    // reports the removal to oyente.
                    setOnClickListener { Descargas.borrar(this@DescargasActivity, d.request.id) }
                })
                lista.addView(fila)
            }
        }
        // The placeholder row appears only when the index yielded no downloads.
        if (lista.childCount == 0) lista.addView(TextView(this).apply {
            text = "No tienes descargas."; setTextColor(Color.WHITE); setPadding(32, 24, 32, 24)
        })
    }
}
