/*
 * Sends live TV channels from the phone's payload to a Cast receiver, choosing per channel id
 * between a direct source URL and a server-side transcoding bridge obtained from the media
 * server's PlaybackInfo endpoint. start() fills the channel list and calls tune(), which bumps gen
 * and runs attempt(); attempt() resolves a URL on the single background executor and posts the
 * result to the main looper, where load() hands it to the remote media client. Failures go through
 * next(): a failed direct try is retried through the server, then the next id is tried, until the
 * ids run out. gen and attemptSeq tag every async step so stale results are dropped, and release()
 * closes any open bridge before each new tune or end().
 */
package com.dalrodor.tv

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

// Tele en directo enviada al TV desde el móvil.
object LiveCast {
    // Número del intento en curso y del último cuyo error ya se atendió.
    private var attemptSeq = 0
    /**
     * attemptSeq grows on every attempt; handledAttempt records the attempt whose Cast error was
     * already processed, so onCastError reacts at most once per attempt.
     */
    private var handledAttempt = -1

    /**
     * ids are alternative item ids for the same channel, tried in order through candidate;
     * channelsOf keeps only non-empty ones.
     */
    class Channel(val name: String, val logo: String, val ids: List<String>)

    // Qué emisión se está montando con cada puente (PlaybackInfo).
    class Stream(val url: String, val liveStreamId: String?, val playSessionId: String?)

    /**
     * Background results are posted through this handler, so they run on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread runs network tasks in submission order, so a close queued by release() goes out
     * before the next attempt's PlaybackInfo request.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Payload from the phone; null means no live session, and step(), onCastError and loadNow do
     * nothing while it is null.
     */
    private var req: JSONObject? = null
    private val channels = ArrayList<Channel>()
    /**
     * tune() keeps this within 0 until channels.size.
     */
    var index = 0
        private set

    // Generación de sintonía: invalida las respuestas de intentos anteriores.
    private var gen = 0

    /**
     * Set in start(); while null, quality returns 0, castDirectBad returns false and
     * rememberCastDirect does nothing.
     */
    private var prefs: SharedPreferences? = null

    // Índice del id del canal que se está probando.
    private var candidate = 0
    /**
     * Ids of the bridge currently held on the server; only release() clears them, after taking
     * copies to close.
     */
    private var liveStreamId: String? = null
    // Sesión de transcodificación del puente: hay que cerrarla al salir.
    private var playSessionId: String? = null
    /**
     * Route of the last stream chosen; read by infoJson for the banner and by onCastError to pick
     * between fallback and reconnect.
     */
    private var usingServer = false
    /**
     * Server-route Cast errors counted by onCastError; reset on each tune and after two minutes of
     * playback.
     */
    private var errors = 0

    // Subtítulo "Ahora: ..." de la guía, por canal.
    private var nowCache = HashMap<String, String>()

    // Intento que está reproduciéndose.
    private var playingAttempt = -1

    /**
     * Both a payload and a CastHub.info flagged live are needed.
     */
    fun active(): Boolean = req != null && CastHub.info?.optBoolean("live") == true

    // Payload para el móvil, con el canal actual.
    fun payloadForPhone(): String? = req?.let { JSONObject(it.toString()).put("index", index).toString() }

    // Entra una conexión del móvil: monta el payload con los canales.
    fun start(ctx: Context, payload: JSONObject, idx: Int, done: (Boolean, String?) -> Unit) {
        CastHub.init(ctx)
        prefs = ctx.applicationContext.getSharedPreferences("vs-live", Context.MODE_PRIVATE)
        // release() runs before req is replaced, so closeServer's default payload still points at
        // the server that opened the old bridge.
        release()
        req = payload
        channels.clear()
        channels.addAll(channelsOf(payload))
        // An empty list clears req again, so active() stays false and the caller gets an error
        // text.
        if (channels.isEmpty()) { req = null; done(false, "no hay canales"); return }
        tune(idx, done)
    }

    // Canales del payload (también los de la tele en directo).
    internal fun channelsOf(payload: JSONObject): List<Channel> {
        val channels = ArrayList<Channel>()
        val arr = payload.optJSONArray("channels") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val a = o.optJSONArray("ids") ?: continue
            // Blank ids are dropped, e.g. ids ["", "a"] become ["a"]; an entry left with no ids is
            // skipped.
            val ids = (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
            if (ids.isNotEmpty()) channels.add(Channel(o.optString("name"), o.optString("logo"), ids))
        }
        return channels
    }

    // Cambia de canal d posiciones.
    fun step(d: Int) { if (req != null && channels.isNotEmpty()) tune(index + d, null) }

    private fun tune(i: Int, done: ((Boolean, String?) -> Unit)?) {
        release()
        // Raising gen invalidates every pending callback of earlier tunes; the index then wraps
        // both ways, so with 5 channels i = -1 gives ((-1 % 5) + 5) % 5 = 4 and i = 5 gives 0.
        gen++
        index = ((i % channels.size) + channels.size) % channels.size
        candidate = 0
        errors = 0
        // -1 matches no attempt, so infoJson shows an empty "via" while tuning.
        playingAttempt = -1
        if (CastHub.info?.optBoolean("live") == true) {
            CastHub.updateLive(infoJson("Sintonizando…"))
        }
        // The guide lookup runs alongside the stream attempt; its result only replaces the generic
        // subtitle.
        loadNow()
        attempt(gen, done, needsServer())
    }

    // Calidad memorizada de este canal
    internal fun quality(name: String, from: SharedPreferences? = prefs): Int = try {
        // "calidad" holds a JSON object keyed by trimmed, lowercased channel name; a missing key
        // or unreadable JSON gives 0, meaning no cap.
        JSONObject(from?.getString("calidad", "{}") ?: "{}").optInt(name.trim().lowercase(), 0)
    } catch (_: Exception) { 0 }

    // ¿Hay que ir por el servidor?
    private fun needsServer(): Boolean {
        val ch = channels[index]
        // A stored quality forces the server route, since only the bridge URL can be capped by
        // capUrl.
        if (quality(ch.name) > 0) return true
        return castDirectBad(ch.ids[candidate])
    }

    internal fun castDirectBad(id: String, key: String = "chromecast", from: SharedPreferences? = prefs): Boolean = try {
        // True only for a record with ok=false younger than 72 hours (259,200,000 ms); an ok
        // record or an older failure lets the direct URL be tried again.
        JSONObject(from?.getString(key, "{}") ?: "{}").optJSONObject(id)
            ?.let { !it.optBoolean("ok") && System.currentTimeMillis() - it.optLong("at") < 72 * 3600000L } ?: false
    } catch (_: Exception) { false }

    internal fun rememberCastDirect(id: String, ok: Boolean, key: String = "chromecast", from: SharedPreferences? = prefs) {
        val p = from ?: return
        // Unreadable stored JSON is replaced by a fresh object; each id keeps only its latest
        // result and time, and apply() writes asynchronously.
        val o = try { JSONObject(p.getString(key, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        o.put(id, JSONObject().put("ok", ok).put("at", System.currentTimeMillis()))
        p.edit().putString(key, o.toString()).apply()
    }

    private fun attempt(my: Int, done: ((Boolean, String?) -> Unit)?, server: Boolean) {
        // a is captured into load(), so playingAttempt equals attemptSeq only while no later
        // attempt has started.
        val a = ++attemptSeq
        val ch = channels[index]
        val id = ch.ids[candidate]
        val q = quality(ch.name)
        bg {
            // El payload se lee una vez: el puente se cierra en el servidor que lo abrió,
            // aunque end() ya haya borrado req.
            val r = req
            val s = try {
                // Any exception, including serverStream's error() calls, becomes null and leads to
                // next().
                if (server) serverStream(id, q, r) else directUrl(id, r)?.let { Stream(it, null, null) }
            } catch (_: Exception) { null }
            handler.post {
                // For a stale generation, a bridge opened by this request is closed at once, using
                // the payload read above.
                if (my != gen) { if (s != null) closeServer(s.liveStreamId, s.playSessionId, r); return@post }  // ya se fue
                if (s == null) { next(my, done, server); return@post }
                liveStreamId = s.liveStreamId
                playSessionId = s.playSessionId
                usingServer = server
                load(my, a, s.url, done)
            }
        }
    }

    // Pasa al siguiente intento: por servidor, o con el siguiente id.
    private fun next(my: Int, done: ((Boolean, String?) -> Unit)?, wasServer: Boolean) {
        if (my != gen) return
        val ch = channels[index]
        // A failed direct try marks the id bad for 72 hours and retries the same id through the
        // server.
        if (!wasServer) { rememberCastDirect(ch.ids[candidate], false); attempt(my, done, true); return }
        // Closes the bridge of the failed server try before moving on.
        release()
        // With ids [a, b]: direct a fails, server a fails, candidate becomes 1 and b is tried;
        // when b's server try fails candidate is 2 and the channel is reported unavailable,
        // leaving candidate equal to ids.size.
        if (++candidate < ch.ids.size) { attempt(my, done, needsServer()); return }
        val why = "«${ch.name}» no está disponible ahora mismo"
        if (CastHub.info?.optBoolean("live") == true) CastHub.updateLive(infoJson(why))
        done?.invoke(false, why)
    }

    private fun load(my: Int, a: Int, url: String, done: ((Boolean, String?) -> Unit)?) {
        val rc = CastHub.session()?.remoteMediaClient
        // Without a Cast session no further ids are tried; the bridge is released and failure
        // reported.
        if (rc == null) { release(); done?.invoke(false, "el Chromecast se ha desconectado"); return }
        val ch = channels[index]
        val md = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC).apply {
            putString(MediaMetadata.KEY_TITLE, ch.name)
            putString(MediaMetadata.KEY_SUBTITLE, "En directo")
            if (ch.logo.isNotEmpty()) addImage(WebImage(Uri.parse(ch.logo)))
        }
        // Every stream, direct or bridged, is loaded as live HLS.
        val info = MediaInfo.Builder(url)
            .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
            .setContentType("application/x-mpegURL")
            .setMetadata(md)
            .build()
        // The route is captured now because usingServer may change before the result callback
        // runs.
        val srv = usingServer
        try {
            rc.load(MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build())
                .setResultCallback { r ->
                    if (my != gen) return@setResultCallback
                    // A rejected load follows the same fallback as a failed URL lookup.
                    if (!r.status.isSuccess) { next(my, done, srv); return@setResultCallback }
                    // Funcionó en directo → lo recordamos para las próximas sintonías.
                    if (!srv) rememberCastDirect(ch.ids[candidate], true)
                    // Marks this attempt as the one playing, which enables onCastError and the
                    // "via" label.
                    playingAttempt = a
                    // elapsedRealtime is unaffected by wall-clock changes, so the two-minute check
                    // in onCastError holds.
                    playingSince = SystemClock.elapsedRealtime()
                    val txt = nowText(ch)
                    if (CastHub.info?.optBoolean("live") == true) CastHub.updateLive(infoJson(txt))
                    else CastHub.startLive(infoJson(txt))
                    // done is invoked at most once per tune, on success here or on final failure
                    // in next() or load().
                    done?.invoke(true, null)
                }
        } catch (_: Exception) { next(my, done, srv) }
    }

    private var playingSince = 0L

    // SOLO la emisión que se está viendo.
    fun onCastError() {
        // Nothing is playing once end() has run.
        if (req == null || channels.isEmpty()) return
        // Errors are ignored unless the newest attempt is the one playing, and only the first
        // error of that attempt is handled.
        if (playingAttempt != attemptSeq || handledAttempt == attemptSeq) return
        handledAttempt = attemptSeq
        val my = gen
        // En directo: se prueba por el servidor.
        if (!usingServer) { next(my, null, false); return }

        // "Estaba viendo" de verdad.
        if (SystemClock.elapsedRealtime() - playingSince > 120_000) errors = 0
        // A third error within two minutes gives up with a message; after more than 120 s of
        // playback the count restarts, so the error counts as the first.
        if (++errors > 2) {
            CastHub.updateLive(infoJson("Se ha perdido la señal. Prueba otro canal."))
            return
        }
        CastHub.updateLive(infoJson("Reconectando…"))
        // After 3 s the same candidate's bridge is requested again; the guard drops the retry if
        // the user tuned or ended meanwhile.
        handler.postDelayed({
            if (my != gen || req == null) return@postDelayed
            release()
            attempt(my, null, true)
        }, 3000)
    }

    fun end() {
        // Raising gen drops pending callbacks; release() runs before req is cleared so the close
        // still has the server address.
        gen++
        release()
        req = null
        channels.clear()
    }

    // Libera la emisión vigente del puente (y su sesión de transcodificación).
    private fun release() {
        // Fields are cleared before closing, so a second release() sends no duplicate close.
        val sid = liveStreamId; val pss = playSessionId
        liveStreamId = null; playSessionId = null
        closeServer(sid, pss)
    }

    /**
     * The "via" label stays empty unless the current attempt is playing; candidate is clamped
     * because next() can leave it equal to ids.size.
     */
    private fun infoJson(sub: String): JSONObject {
        val ch = channels[index]
        return JSONObject().put("live", true)
            // El banner distingue el puente del directo.
            .put("via", if (playingAttempt != attemptSeq) "" else if (usingServer) "Por servidor" else "Directo")
            .put("jf", req?.optString("jf") ?: "")
            .put("itemId", ch.ids[candidate.coerceAtMost(ch.ids.size - 1)])
            .put("title", ch.name)
            .put("subtitle", sub)
            .put("logo", ch.logo)
    }

    // Subtítulo guardado del canal, o "En directo".
    private fun nowText(ch: Channel) = nowCache[ch.ids[0]] ?: "En directo"

    // Actualiza el subtítulo "Ahora: ..." desde la GUÍA.
    private fun loadNow() {
        // The channel and generation are captured now; the cache is keyed by the channel's first
        // id.
        val ch = channels[index]   // el que se está montando AHORA.
        val my = gen
        val r = req ?: return
        bg {
            var txt: String? = null
            try {
                // EndDate is parsed as UTC from its first 19 characters, dropping fractions and
                // zone suffix.
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val o = jf("GET", "/LiveTv/Programs?ChannelIds=${enc(ch.ids[0])}&UserId=${enc(r.optString("userId"))}" +
                        "&IsAiring=true&EnableImages=false&EnableUserData=false&Limit=1")
                val p = o?.optJSONArray("Items")?.optJSONObject(0)
                if (p != null) {
                    val end = try { fmt.parse(p.optString("EndDate").take(19)) } catch (_: Exception) { null }
                    // The end time is formatted in the device's default time zone; a missing or
                    // unparsable EndDate just omits the "hasta" part.
                    txt = "Ahora: ${p.optString("Name")}" + (end?.let { " · hasta las " + SimpleDateFormat("HH:mm", Locale("es")).format(it) } ?: "")
                }
            } catch (_: Exception) {}
            if (txt != null) {
                val fin = txt
                handler.post {
                    // The cache is updated even if the channel changed, so a later tune to it can
                    // reuse the text.
                    nowCache[ch.ids[0]] = fin
                    // Solo si sigue el mismo canal y el subtítulo aún es el genérico.
                    val cur = CastHub.info
                    // The subtitle is replaced only for the same generation and title, and only
                    // while it is still "En directo".
                    if (gen == my && cur?.optBoolean("live") == true && cur.optString("title") == ch.name
                        && cur.optString("subtitle") == "En directo") CastHub.updateLive(infoJson(fin))
                }
            }
        }
    }

    // ── Red ──────────────────────────────────────────────────────────────
    private fun bg(task: () -> Unit) { try { io.execute { try { task() } catch (_: Throwable) {} } } catch (_: RejectedExecutionException) {} }

    /**
     * Query values are form-encoded in UTF-8.
     */
    internal fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /**
     * Without a payload the header is built with empty device id and token.
     */
    private fun authHeader(from: JSONObject? = req): String {
        val r = from ?: JSONObject()
        return "MediaBrowser Client=\"DalroDor\", Device=\"${r.optString("deviceName", "Android")}\", " +
                "DeviceId=\"${r.optString("deviceId")}\", Version=\"${BuildConfigInfo.VERSION}\", Token=\"${r.optString("token")}\""
    }

    internal fun jf(method: String, path: String, body: JSONObject? = null, from: JSONObject? = req): JSONObject? {
        // Without a payload no request is made and null is returned.
        val r = from ?: return null
        val c = URL(r.optString("jf") + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15000
            c.readTimeout = 25000
            c.setRequestProperty("Authorization", authHeader(r))
            c.setRequestProperty("Accept", "application/json")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            // Any non-2xx status throws; callers treat that as a failed try.
            if (code !in 200..299) throw IllegalStateException("el servidor respondió $code")
            val txt = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).use { it.readText() }
            // An empty body yields null, which directUrl turns into null and serverStream into an
            // error.
            return if (txt.isBlank()) null else JSONObject(txt)
        } finally {
            // The connection is closed whether the call returns or throws.
            c.disconnect()
        }
    }

    // URL directa del directo (sin servidor).
    // tv: la tele lo reproduce ella misma, sirve cualquier http(s).
    internal fun directUrl(id: String, from: JSONObject? = req, tv: Boolean = false): String? {
        val r = from ?: return null
        val uid = r.optString("userId")
        // AutoOpenLiveStream and IsPlayback are false, so this only inspects the sources.
        val o = jf("POST", "/Items/$id/PlaybackInfo?UserId=${enc(uid)}", JSONObject()
            .put("UserId", uid)
            .put("DeviceProfile", castProfile(8_000_000))
            .put("AutoOpenLiveStream", false)       // no abre un puente huérfano
            .put("IsPlayback", false), r)
        val src = o?.optJSONArray("MediaSources")?.optJSONObject(0)
        val path = src?.optString("Path").orEmpty()
        val host = try { android.net.Uri.parse(path).host.orEmpty() } catch (_: Exception) { "" }
        // With tv set, any http or https path is returned unchanged.
        if (tv) return if (path.startsWith("http", true)) path else null
        // Only an https path whose host does not end in dalrodor.com is cast directly. Null
        // sends the attempt to the server route.
        return if (path.startsWith("https://", true) && !host.endsWith("dalrodor.com")) path else null
    }

    // Puente, como cuando va por el servidor.
    // cap>0 exige MaxHeight/VideoBitrate y AllowVideoStreamCopy=false.
    internal fun serverStream(id: String, cap: Int, from: JSONObject? = req): Stream {
        val r = from ?: error("sin datos")
        val uid = r.optString("userId")
        // cap 720 gives 3,500,000 bps; cap 0 leaves the 8,000,000 default.
        val bitrate = if (cap > 0) capBitrate(cap) else 8_000_000
        val o = jf("POST", "/Items/$id/PlaybackInfo?UserId=${enc(uid)}", JSONObject()
            .put("UserId", uid)
            .put("DeviceProfile", castProfile(bitrate.toLong()))
            .put("AutoOpenLiveStream", true)
            .put("IsPlayback", true)
            .put("MaxStreamingBitrate", bitrate)
            .put("EnableDirectPlay", false)
            .put("EnableDirectStream", false), r)
            ?: error("sin respuesta")
        val src = o.optJSONArray("MediaSources")?.optJSONObject(0) ?: error("sin emisión")
        val liveId = src.optString("LiveStreamId").ifEmpty { null }
        val session = o.optString("PlaySessionId").ifEmpty { null }
        val trans = src.optString("TranscodingUrl")
        // Without a TranscodingUrl the bridge just opened is closed before the error is thrown.
        if (trans.isEmpty()) { closeServer(liveId, session, r); error("sin emisión") }
        var full = r.optString("jf") + trans
        if (cap > 0) full = capUrl(full, cap)
        // The receiver fetches the URL without the Authorization header, so the token is appended
        // as api_key unless one is already present.
        if (!Regex("[?&](api_key|ApiKey)=", RegexOption.IGNORE_CASE).containsMatchIn(full))
            full += (if ('?' in full) "&" else "?") + "api_key=" + enc(r.optString("token"))
        return Stream(full, liveId, session)
    }

    // Cierra en el servidor la transcodificación y la emisión del puente.
    private fun closeServer(liveStreamId: String?, playSessionId: String?, from: JSONObject? = req) {
        // Nothing to close when neither id is set.
        if (liveStreamId == null && playSessionId == null) return
        val r = from ?: return
        val base = r.optString("jf")
        val auth = authHeader(r)
        val device = r.optString("deviceId")
        // The base, header and device id are taken before queueing, so the close targets this
        // payload's server even if req changes later.
        bg {
            if (playSessionId != null) callServer(base, auth, "DELETE",
                "/Videos/ActiveEncodings?deviceId=${enc(device)}&playSessionId=${enc(playSessionId)}")
            if (liveStreamId != null) callServer(base, auth, "POST", "/LiveStreams/Close?liveStreamId=${enc(liveStreamId)}")
        }
    }

    /**
     * Reading responseCode sends the request; the body and any failure are ignored.
     */
    private fun callServer(base: String, auth: String, method: String, path: String) {
        try {
            val c = URL(base + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 10000
            c.readTimeout = 10000
            c.setRequestProperty("Authorization", auth)
            c.responseCode; c.disconnect()
        } catch (_: Exception) {}
    }

    /**
     * cap 720 yields MaxHeight 720, MaxWidth 720 * 16 / 9 = 1280 and VideoBitrate 3,500,000;
     * existing parameters of those names are dropped regardless of case and all others are kept.
     */
    private fun capUrl(url: String, cap: Int): String {
        val u = android.net.Uri.parse(url)
        val b = u.buildUpon().clearQuery()
        val killed = setOf("allowvideostreamcopy", "maxheight", "maxwidth", "videobitrate")
        for (n in u.queryParameterNames) if (n.lowercase() !in killed)
            for (v in u.getQueryParameters(n)) b.appendQueryParameter(n, v)
        b.appendQueryParameter("AllowVideoStreamCopy", "false")
            .appendQueryParameter("MaxHeight", cap.toString())
            .appendQueryParameter("MaxWidth", (cap * 16 / 9).toString())
            .appendQueryParameter("VideoBitrate", capBitrate(cap).toString())
        return b.build().toString()
    }

    /**
     * Conditions are marked not required.
     */
    private fun castProfileCond(cond: String, prop: String, value: String) =
        JSONObject().put("Condition", cond).put("Property", prop).put("Value", value).put("IsRequired", false)

    /**
     * The profile allows no direct play and only an HLS TS transcode with h264 and aac or mp3, two
     * audio channels, capped at bps.
     */
    private fun castProfile(bps: Long): JSONObject = JSONObject()
        .put("Name", "DalroDor Chromecast")
        .put("MaxStreamingBitrate", bps)
        .put("MaxStaticBitrate", bps)
        .put("DirectPlayProfiles", JSONArray())            // cero directo
        .put("TranscodingProfiles", JSONArray().put(JSONObject()
            .put("Container", "ts").put("Type", "Video")
            .put("VideoCodec", "h264").put("AudioCodec", "aac,mp3")
            .put("Protocol", "hls").put("Context", "Streaming")
            .put("MaxAudioChannels", "2")
            .put("MinSegments", 1)              // primeros segmentos a la de ya
            .put("BreakOnNonKeyFrames", true)
        ))
        .put("ContainerProfiles", JSONArray())
        .put("CodecProfiles", JSONArray().put(JSONObject()
            .put("Type", "Video").put("Codec", "h264")
            .put("Conditions", JSONArray()
                .put(castProfileCond("EqualsAny", "VideoProfile", "high|main|baseline|constrained baseline"))
                .put(castProfileCond("LessThanEqual", "VideoBitDepth", "8"))
                .put(castProfileCond("LessThanEqual", "VideoLevel", "41"))
                .put(castProfileCond("LessThanEqual", "Width", "1920"))
            )))
        .put("SubtitleProfiles", JSONArray())

    /**
     * Only exact 1080, 720 and 480 map to their rates; any other cap, e.g. 540, gets 800,000.
     */
    private fun capBitrate(cap: Int): Int = when (cap) {
        1080 -> 8_000_000
        720 -> 3_500_000
        480 -> 1_500_000
        else -> 800_000   // ≤360 o valor raro
    }
}
