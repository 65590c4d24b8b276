/*
 * Plays live channels full screen with ExoPlayer, taking the channel list from the JSON payload in
 * the launch intent. tune wraps the index, bumps a generation counter, shows the name and logo,
 * loads the guide in the background and starts tryCandidate. tryCandidate tries each id directly
 * and then through a server stream before moving to the next id. Background results come back on
 * the UI thread, where results from an older generation are dropped and any server stream they
 * opened is closed. Saved routes and per-channel quality caps live in the "vs-live" preferences.
 */
package com.dalrodor.tv

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Tele en directo en este aparato (TV). Cada canal prueba sus ids en orden:
 * primero en directo y, si no, por el puente del servidor.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class LiveTvActivity : Activity() {

    class Channel(val name: String, val logo: String, val ids: List<String>)
    class Program(val name: String, val start: Long, val end: Long)

    companion object {
        const val EXTRA_PAYLOAD = "payload"
        const val EXTRA_INDEX = "index"
        // Topes de calidad que va pasando la tecla de menú (0 = sin tope).
        private val TOPES = intArrayOf(0, 1080, 720, 480, 360)
    }

    lateinit var req: JSONObject
    private val channels = ArrayList<Channel>()
    /**
     * After tune, index always lies between 0 and channels.size - 1.
     */
    var index = 0
        private set
    // Generación de sintonía: invalida lo que llegue de canales anteriores.
    private var gen = 0

    /**
     * Keyed by logo URL; tune shows a cached bitmap at once and only starts a background load when
     * none is cached.
     */
    val logoCache = HashMap<String, Bitmap>()
    lateinit var logoView: ImageView
    lateinit var nowView: TextView
    lateinit var nextView: TextView
    private lateinit var nameView: TextView
    private lateinit var msgView: TextView
    val hhmm = SimpleDateFormat("HH:mm", Locale("es"))

    // Ids cuya ruta directa salió del disco en esta sintonía.
    val pathFromDisk = HashSet<String>()

    private lateinit var player: ExoPlayer
    /**
     * One-shot callbacks for the stream being prepared: the listener clears each one before
     * calling it, and an error also clears onReady.
     */
    private var onReady: (() -> Unit)? = null
    private var onError: (() -> Unit)? = null
    // Puente abierto en el servidor para lo que se está viendo.
    private var bridge: LiveCast.Stream? = null

    private val io = Executors.newCachedThreadPool()
    /**
     * Every Throwable is swallowed, so a failing task simply does nothing; tasks that must report
     * back post to the UI thread themselves.
     */
    private fun bg(task: () -> Unit) = io.execute { try { task() } catch (_: Throwable) {} }

    private fun live() = getSharedPreferences("vs-live", Context.MODE_PRIVATE)

    /**
     * A missing key or unparsable text gives an empty JSONObject.
     */
    private fun store(key: String) = try { JSONObject(live().getString(key, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    private fun save(key: String, o: JSONObject) = live().edit().putString(key, o.toString()).apply()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        req = JSONObject(intent.getStringExtra(EXTRA_PAYLOAD) ?: "{}")
        LiveCast.channelsOf(req).mapTo(channels) { Channel(it.name, it.logo, it.ids) }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        player = ExoPlayer.Builder(this).build()
        player.playWhenReady = true
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // The callback is cleared before it runs, so a callback that calls play again
                // keeps the new callbacks it installs.
                if (state == Player.STATE_READY) { val a = onReady; onReady = null; a?.invoke() }
            }
            override fun onPlayerError(error: PlaybackException) {
                // Same order as onReady: both are cleared first, so a stream that errors after the
                // switch cannot also count as ready.
                val a = onError; onReady = null; onError = null; a?.invoke()
            }
        })
        fun texto(sp: Float) = TextView(this).apply { textSize = sp; setTextColor(Color.WHITE); setShadowLayer(4f, 0f, 0f, Color.BLACK) }
        logoView = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(160, 90) }
        nameView = texto(24f); nowView = texto(16f); nextView = texto(14f); msgView = texto(16f)
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
            addView(logoView); addView(nameView); addView(nowView); addView(nextView); addView(msgView)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(PlayerView(this@LiveTvActivity).apply { useController = false; player = this@LiveTvActivity.player })
            addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
        // The start index comes from the intent, defaulting to 0; tune wraps any out-of-range
        // value.
        if (channels.isEmpty()) showMsg("No hay canales") else tune(intent.getIntExtra(EXTRA_INDEX, 0))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // With no channels, keys keep their default handling.
        if (channels.isEmpty()) return super.onKeyDown(keyCode, event)
        when (keyCode) {
            // Up moves to the next channel and down to the previous one; tune wraps past either
            // end.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> tune(index + 1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> tune(index - 1)
            KeyEvent.KEYCODE_MENU -> {
                // Siguiente tope de calidad para este canal, y vuelta a sintonizar.
                val ch = channels[index]
                val q = store("calidad")
                // With a current cap of 720, indexOf gives 2 and the next cap is TOPES[3] = 480;
                // 360 is at 4, and (4 + 1) % 5 = 0 gives automatic. A cap not in TOPES gives
                // indexOf -1, which leads to 0.
                val nuevo = TOPES[(TOPES.indexOf(LiveCast.quality(ch.name, live())) + 1) % TOPES.size]
                // The key is the channel name trimmed and lowercased.
                save("calidad", q.put(ch.name.trim().lowercase(), nuevo))
                // Retunes so the new cap applies; the message is shown after tune because tune
                // clears it.
                tune(index)
                showMsg(if (nuevo == 0) "Calidad: automática" else "Calidad: hasta ${nuevo}p")
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun tune(i: Int) {
        stopStream()
        // The new generation makes pending results from the previous tune stale. The double modulo
        // wraps both ways: with 5 channels, i = -1 gives ((-1 % 5) + 5) % 5 = 4, and i = 5 gives
        // 0.
        gen++
        index = ((i % channels.size) + channels.size) % channels.size
        val ch = channels[index]
        // Only ids whose route came from disk during this tune are recorded.
        pathFromDisk.clear()
        nameView.text = ch.name
        showMsg("")
        nowView.text = "En directo"
        nextView.visibility = View.GONE
        val logo = logoCache[ch.logo]
        logoView.setImageBitmap(logo)
        if (logo == null && ch.logo.isNotEmpty()) bg(LoadLogoAction(ch.logo, this, index))
        // The guide result is tagged with the index it was requested for, so it can be checked
        // against the channel on screen when it arrives.
        val forIndex = index
        bg {
            // The guide is asked for the channel's first id only.
            val list = guide(ch.ids[0])
            runOnUiThread { if (!isFinishing) UpdateNowNextAction(forIndex, this)(list) }
        }
        // Every tune starts at the first id with the direct attempt.
        tryCandidate(gen, 0, true)
    }

    // Lo que termina a partir de ahora, ordenado por inicio.
    private fun guide(id: String): List<Program> {
        // Only the first 19 characters of each date are parsed, read as UTC.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // HasAired=false with Limit=2 gives at most the current and the next programme; a null
        // response or no Items gives an empty list.
        val items = jf("GET", "/LiveTv/Programs?ChannelIds=${enc(id)}&UserId=${enc(req.optString("userId"))}" +
                "&HasAired=false&SortBy=StartDate&EnableImages=false&EnableUserData=false&Limit=2")
            ?.optJSONArray("Items") ?: return emptyList()
        return (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map {
            // A malformed date makes parse throw; bg discards the exception, so the guide update
            // for that tune never runs.
            Program(it.optString("Name"), fmt.parse(it.optString("StartDate").take(19))!!.time,
                fmt.parse(it.optString("EndDate").take(19))!!.time)
        }
    }

    /**
     * Order per channel: id ci directly, then id ci through the server, then id ci + 1 directly,
     * and so on; past the last id it shows that the channel is unavailable. my is the generation
     * that started the chain.
     */
    fun tryCandidate(my: Int, ci: Int, direct: Boolean) {
        // A chain from an older tune, or a closing screen, stops here.
        if (my != gen || isFinishing) return
        val ch = channels[index]
        if (ci >= ch.ids.size) { showMsg("«${ch.name}» no está disponible ahora mismo"); return }
        val id = ch.ids[ci]
        val cap = LiveCast.quality(ch.name, live())
        // En directo solo si no falló hace menos de 72 h.
        val directo = direct && !LiveCast.castDirectBad(id, "directo", live())
        // A saved route is reused only for a direct attempt; an empty stored value counts as none.
        val disco = if (directo) store("rutas").optString(id).ifEmpty { null } else null
        if (disco != null) pathFromDisk.add(id)
        bg {
            val s = try {
                when {
                    !directo -> LiveCast.serverStream(id, cap, req)
                    disco != null -> LiveCast.Stream(disco, null, null)
                    else -> LiveCast.directUrl(id, req, true)?.let { LiveCast.Stream(it, null, null) }
                }
            } catch (_: Exception) { null }
            runOnUiThread {
                // The user has moved on or the screen is closing, so whatever this attempt opened
                // is handed to CloseServerAction instead of being played.
                if (my != gen || isFinishing) { if (s != null) bg(CloseServerAction(s.playSessionId, this, s.liveStreamId)); return@runOnUiThread }
                when {
                    // Direct failed: retry the same id through the server; a server failure moves
                    // on to the next id, direct again.
                    s == null && directo -> tryCandidate(my, ci, false)
                    s == null -> tryCandidate(my, ci + 1, true)
                    directo -> {
                        // A newly found direct URL is saved for later tunes; a route that already
                        // came from disk is not rewritten.
                        if (disco == null) save("rutas", store("rutas").put(id, s.url))
                        play(s, TryCandidateCapAction(this, id, cap, ci, ch, my), TryCandidateRetryAction(this, id, my, ci))
                    }
                    else -> play(s, TryCandidateNoOpAction, TryNextCandidateAction(this, my, ci))
                }
            }
        }
    }

    /**
     * bridge is kept so stopStream can close the server side later; the callbacks fire through the
     * player listener.
     */
    private fun play(s: LiveCast.Stream, ready: () -> Unit, error: () -> Unit) {
        bridge = s
        onReady = ready
        onError = error
        player.setMediaItem(MediaItem.fromUri(s.url))
        player.prepare()
    }

    /**
     * Callbacks are cleared before stopping, so a late ready or error from the old item has no
     * callback to run.
     */
    fun stopStream() {
        onReady = null
        onError = null
        player.stop()
        player.clearMediaItems()
        val b = bridge ?: return
        bridge = null
        // Only streams carrying server ids are closed; plain direct URLs have both ids null.
        if (b.liveStreamId != null || b.playSessionId != null) bg(CloseServerAction(b.playSessionId, this, b.liveStreamId))
    }

    fun showMsg(t: String) {
        msgView.text = t
        // An empty text hides the message line.
        msgView.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
    }

    fun jf(method: String, path: String, body: JSONObject? = null) = LiveCast.jf(method, path, body, req)

    fun enc(v: String) = LiveCast.enc(v)

    fun rememberDirect(id: String, ok: Boolean) = LiveCast.rememberCastDirect(id, ok, "directo", live())

    fun forgetPath(id: String) = save("rutas", store("rutas").apply { remove(id) })

    // De la casa: la ruta va a un host de dalrodor.com (la regla de LiveCast).
    fun isOwn(id: String) = Uri.parse(store("rutas").optString(id)).host.orEmpty().endsWith("dalrodor.com")

    /** ¿Hay en la lista maestra HLS actual alguna variante de altura ≤ cap? null si no se sabe. */
    fun hasVariantAtOrBelow(cap: Int): Boolean? {
        // Heights come from the HLS multivariant playlist; a non-HLS item or no known heights
        // gives null. With variants 1080 and 720, a cap of 480 gives false and a cap of 720 gives
        // true.
        val alturas = (player.currentManifest as? HlsManifest)?.multivariantPlaylist?.variants
            ?.map { it.format.height }?.filter { it > 0 }
        return if (alturas.isNullOrEmpty()) null else alturas.any { it <= cap }
    }

    override fun onDestroy() {
        // The generation bump makes in-flight attempts stale, so their results are closed instead
        // of played on a released player.
        gen++
        stopStream()
        player.release()
        super.onDestroy()
    }
}
