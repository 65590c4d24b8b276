/*
 * Plays a finished download through the reader supplied by Descargas, refusing to open unless an
 * id extra is given, the download is complete and Descargas.validas still holds. onCreate builds
 * the player, attaches subtitle files found in the item's extras directory and resumes at the
 * saved position. The position is saved every 15 seconds, on pause and at the end. Any playback
 * error closes the screen.
 */
package com.dalrodor.tv

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import java.io.File

/**
 * Reproductor local para las descargas: el vídeo se lee con el lector
 * sin red de Descargas y los subtítulos van siempre de los ficheros
 * locales.
 */
class OfflinePlayerActivity : Activity() {

    /**
     * Null before onCreate builds it and after onDestroy releases it, which is why apuntar and
     * onPause go through a null check.
     */
    private var player: ExoPlayer? = null
    /**
     * Key for both the saved position and the extras directory; set only once the id extra is
     * known to be present.
     */
    private var itemId = ""
    /**
     * Bound to the main looper so guardar reads the player on the thread that created it.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        const val EXTRA_ID = "id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra(EXTRA_ID)
        // finish() alone does not stop onCreate, so each early exit also returns.
        if (id == null) { finish(); return }
        itemId = id
        val d = Descargas.get(this, id)
        // Queued, downloading or failed downloads all get the same "not ready" message.
        if (d == null || d.state != Download.STATE_COMPLETED) {
            Toast.makeText(this, "Esta descarga todavía no está lista.", Toast.LENGTH_LONG).show()
            finish(); return
        }
        if (!Descargas.validas(this)) {
            Toast.makeText(this, "Tus descargas han caducado: abre CineNube " +
                "con internet para renovarlas.", Toast.LENGTH_LONG).show()
            finish(); return
        }
        val meta = Descargas.meta(d)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // DefaultDataSource serves file URIs, such as the subtitle files, itself and hands other
        // schemes to the Descargas reader.
        val httpFactory = DefaultDataSource.Factory(this, Descargas.lectorSinRed(this))
        // Extension decoders are allowed, and decoder fallback lets playback try another decoder
        // when the first one fails to start.
        val renderers = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
        val exo = ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build()
        player = exo

        // Subtítulos: ficheros locales; solo se montan los que existen en disco.
        val dir = Descargas.extraDir(this, itemId)
        // A missing "subs" entry gives an empty array, so the item simply has no side-loaded
        // subtitles.
        val subs = meta.optJSONArray("subs") ?: JSONArray()
        val subConfigs = buildList {
            for (i in 0 until subs.length()) {
                val s = subs.optJSONObject(i) ?: continue
                val f = File(dir, s.optString("file"))
                if (!f.exists()) continue
                // Empty lang or label become null so the track is treated as having none; a
                // "forced" entry gets the forced selection flag.
                add(MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(f))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(s.optString("lang").ifEmpty { null })
                    .setLabel(s.optString("label").ifEmpty { null })
                    .setSelectionFlags(
                        if (s.optBoolean("forced")) C.SELECTION_FLAG_FORCED else 0)
                    .build())
            }
        }
        // "Serie" and "T1 E2" give "Serie · T1 E2"; with only a title the result is just "Serie".
        val title = listOf(meta.optString("title"), meta.optString("subtitle"))
            .filter { it.isNotEmpty() }.joinToString(" · ")
        // Starting from the download request keeps its URI and cache key, so playback matches the
        // stored data.
        val item = d.request.toMediaItem().buildUpon()
            .setSubtitleConfigurations(subConfigs)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
            .build()

        val view = PlayerView(this).apply {
            // Inside apply this sets PlayerView.player, not the activity's field.
            player = exo
            setBackgroundColor(Color.BLACK)
            setShowSubtitleButton(true)
            setShowNextButton(false)
            setShowPreviousButton(false)
            keepScreenOn = true
        }
        setContentView(view)
        hideSystemBars()

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // Duration is passed as both position and total, recording the item as watched
                    // to the end.
                    Descargas.guardarPosicion(this@OfflinePlayerActivity, itemId,
                        exo.duration, exo.duration)
                    finish()
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Fallo al leer la descarga: no hay vuelta al reproductor en
                // línea; se pide borrarla y volver a descargarla.
                Toast.makeText(this@OfflinePlayerActivity,
                    "No se pudo reproducir esta descarga. Bórrala y vuelve a " +
                    "descargarla.", Toast.LENGTH_LONG).show()
                finish()
            }
        })
        // A negative saved position, for example -1, is clamped to 0 and playback starts from the
        // beginning.
        exo.setMediaItem(item, Descargas.posicion(this, itemId).coerceAtLeast(0L))
        exo.prepare()
        exo.playWhenReady = true
        // The first save comes 15 seconds in; guardar then reschedules itself.
        handler.postDelayed(guardar, 15_000)
    }

    private val guardar = object : Runnable {
        // Reposts itself every 15 seconds until onDestroy removes it.
        override fun run() { apuntar(); handler.postDelayed(this, 15_000) }
    }

    private fun apuntar() {
        val exo = player ?: return
        // Duration is unknown or non-positive before the media is prepared, so nothing is saved
        // then.
        if (exo.duration > 0 && exo.duration != C.TIME_UNSET)
            Descargas.guardarPosicion(this, itemId, exo.currentPosition, exo.duration)
    }

    override fun onPause() {
        super.onPause()
        // Saves before pausing so the stored position is the one the user left at.
        apuntar()
        player?.pause()
    }

    override fun onDestroy() {
        // Removing the callback first stops the loop from rescheduling once the activity is gone.
        handler.removeCallbacks(guardar)
        player?.release()
        player = null
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system bars come back when focus is lost, for example to a dialog, so they are
        // hidden again on return.
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        // API 30 and later use the insets controller; older versions use the deprecated visibility
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // A swipe shows the bars for a moment, after which they hide again.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }
}
