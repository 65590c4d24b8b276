// STAND-IN: a small replacement for the media server (its JSON API, images, HLS and files), for the
// tests and the start command only. It answers just the calls the app makes, computed from a small
// library (stubs/biblioteca.json plus the items a run adds), on a loopback port.
package com.dalrodor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class ServidorFalso(biblioteca: File = File("stubs/biblioteca.json")) {
    private val lib = JSONObject(biblioteca.readText())
    val token: String = lib.getString("token")
    private val items = CopyOnWriteArrayList<JSONObject>()
    private val creado = ConcurrentHashMap<String, Long>()
    private val muestra = File(biblioteca.parentFile, "muestra.ts").readBytes()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var abiertos = 0

    /** What is still open on the server: live streams and encodings. */
    val abierto: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Every call received, as "METHOD /path?query". */
    val llamadas = CopyOnWriteArrayList<String>()
    /** Calls answered 503 while it says so (a server in trouble). */
    var falla: (String) -> Boolean = { false }
    val base get() = "http://127.0.0.1:${http.address.port}"

    init {
        val arr = lib.getJSONArray("items")
        val now = System.currentTimeMillis()
        for (i in 0 until arr.length()) arr.getJSONObject(i).let { add(it, now - it.optLong("minutesAgo") * 60_000) }
        http.createContext("/") { ex ->
            try { atender(ex) } catch (e: Exception) { responder(ex, 500, e.toString().toByteArray(), "text/plain") }
        }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    /** Adds an item to the library, created now (newest first in /Items). */
    fun add(o: JSONObject, at: Long = System.currentTimeMillis()) { creado[o.getString("Id")] = at; items.add(o) }

    private fun item(id: String) = items.firstOrNull { it.getString("Id") == id }

    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun fecha(t: Long) = synchronized(iso) { iso.format(t) }

    private fun autorizado(ex: HttpExchange, q: Map<String, String>): Boolean {
        val h = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val t = Regex("Token=\"([^\"]*)\"").find(h)?.groupValues?.get(1) ?: q["api_key"] ?: q["ApiKey"]
        return t == token
    }

    private fun atender(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val m = ex.requestMethod
        val llamada = "$m $path" + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        llamadas.add(llamada)
        if (falla(llamada)) return vacio(ex, 503)
        val seg = path.trim('/').split("/")
        when {
            path.startsWith("/web") -> responder(ex, 200, "<!doctype html><title>DalroDor</title><p>Servidor de prueba</p>".toByteArray(), "text/html")
            path == "/seg.ts" -> responder(ex, 200, muestra, "video/mp2t")
            seg[0] == "hls" && seg.size == 3 -> hls(ex, seg[1], seg[2], 0)
            seg[0] == "videos" && seg.size == 3 -> hls(ex, seg[1], "master.m3u8", q["MaxHeight"]?.toInt() ?: 0)
            m == "GET" && seg.size == 4 && seg[0] == "Items" && seg[2] == "Images" -> imagen(ex, seg[1])
            m == "GET" && seg.size == 4 && seg[0] == "Videos" && seg[2] == "Subtitles" ->
                item(seg[1])?.let { responder(ex, 200, "WEBVTT\n\n00:00.000 --> 00:02.000\n${it.getString("Name")}\n".toByteArray(), "text/vtt") } ?: vacio(ex, 404)
            !autorizado(ex, q) -> vacio(ex, 401)
            m == "GET" && path == "/Items" -> json(ex, JSONObject().put("Items", listar(q)))
            m == "GET" && seg.size == 3 && seg[0] == "Items" && seg[2] == "Download" ->
                if (item(seg[1]) != null) responder(ex, 200, muestra, "video/mp2t") else vacio(ex, 404)
            m == "POST" && seg.size == 3 && seg[0] == "Items" && seg[2] == "PlaybackInfo" -> playbackInfo(ex, seg[1])
            m == "GET" && path == "/LiveTv/Programs" -> json(ex, JSONObject().put("Items", guia(q)))
            m == "DELETE" && path == "/Videos/ActiveEncodings" -> { abierto.remove("ps:" + q["playSessionId"]); vacio(ex, 204) }
            m == "POST" && path == "/LiveStreams/Close" -> { abierto.remove("ls:" + q["liveStreamId"]); vacio(ex, 204) }
            else -> vacio(ex, 404)
        }
    }

    private fun listar(q: Map<String, String>): JSONArray {
        val ids = q["Ids"]?.split(",")
        val tipos = q["IncludeItemTypes"]?.split(",")
        var l = items.filter { o ->
            (ids == null || o.getString("Id") in ids) && (tipos == null || o.optString("Type") in tipos) &&
                (q["Recursive"] == "true" || ids != null || o.optString("SeriesId").isEmpty())
        }
        if (q["SortBy"] == "DateCreated") l = l.sortedBy { creado[it.getString("Id")] }
        if (q["SortOrder"] == "Descending") l = l.reversed()
        q["Limit"]?.let { l = l.take(it.toInt()) }
        return JSONArray(l.map { o ->
            JSONObject().apply {
                for (k in listOf("Id", "Name", "Type", "SeriesId", "ParentIndexNumber", "IndexNumber", "UserData"))
                    if (o.has(k)) put(k, o.get(k))
                put("DateCreated", fecha(creado[o.getString("Id")]!!))
            }
        })
    }

    private fun imagen(ex: HttpExchange, id: String) {
        val o = item(id)
        if (o == null || !o.optBoolean("image")) return vacio(ex, 404)
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        // Every image here is a 16×16 PNG in one colour made from the id, whatever image type the
        // path names, unlike the real server, which sends the item's stored artwork.
        img.createGraphics().apply { color = Color(id.hashCode() or 0x404040); fillRect(0, 0, 16, 16) }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        responder(ex, 200, out.toByteArray(), "image/png")
    }

    private fun playbackInfo(ex: HttpExchange, id: String) {
        val o = item(id)?.takeIf { it.optString("Type") == "TvChannel" } ?: return vacio(ex, 404)
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
        val p = o.optString("Path")
        val src = JSONObject().put("Id", id).put("Path", if (p.startsWith("/")) base + p else p)
        val r = JSONObject().put("MediaSources", JSONArray().put(src))
        if (body.optBoolean("AutoOpenLiveStream")) {
            val n = synchronized(this) { ++abiertos }
            src.put("LiveStreamId", "ls$n"); abierto.add("ls:ls$n")
            r.put("PlaySessionId", "ps$n"); abierto.add("ps:ps$n")
            // A channel that the server cannot transcode opens the stream but gives no URL.
            if (o.optBoolean("bridge", true)) src.put("TranscodingUrl", "/videos/$id/live.m3u8?PlaySessionId=ps$n&LiveStreamId=ls$n")
        }
        json(ex, r)
    }

    private fun guia(q: Map<String, String>): JSONArray {
        val now = System.currentTimeMillis()
        val canales = q["ChannelIds"]?.split(",") ?: emptyList()
        var l = canales.mapNotNull { item(it) }.flatMap { c ->
            val ps = c.optJSONArray("Programs") ?: JSONArray()
            (0 until ps.length()).map { ps.getJSONObject(it) }.map { p ->
                Triple(p.getString("Name"), now + p.getLong("startMinutes") * 60_000, now + p.getLong("endMinutes") * 60_000)
            }
        }.filter { (_, s, e) ->
            (q["IsAiring"] != "true" || s <= now && now < e) && (q["HasAired"] != "false" || e > now)
        }.sortedBy { it.second }
        q["Limit"]?.let { l = l.take(it.toInt()) }
        return JSONArray(l.map { (n, s, e) -> JSONObject().put("Name", n).put("StartDate", fecha(s)).put("EndDate", fecha(e)) })
    }

    // Multivariant playlist of the channel's heights (at most maxH for a transcode), media playlists, one segment.
    private fun hls(ex: HttpExchange, id: String, file: String, maxH: Int) {
        val o = item(id) ?: return vacio(ex, 404)
        val alturas = o.optJSONArray("Heights")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: listOf(720)
        val txt = if (file == "master.m3u8") {
            val hs = if (maxH > 0) alturas.filter { it <= maxH }.ifEmpty { listOf(maxH) } else alturas
            "#EXTM3U\n" + hs.joinToString("") {
                "#EXT-X-STREAM-INF:BANDWIDTH=${it * 2000},RESOLUTION=${it * 16 / 9}x$it\n/hls/$id/$it.m3u8\n"
            }
        } else "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n/seg.ts\n#EXT-X-ENDLIST\n"
        responder(ex, 200, txt.toByteArray(), "application/vnd.apple.mpegurl")
    }

    private fun json(ex: HttpExchange, o: JSONObject) = responder(ex, 200, o.toString().toByteArray(), "application/json")

    private fun vacio(ex: HttpExchange, code: Int) { ex.sendResponseHeaders(code, -1); ex.close() }

    private fun responder(ex: HttpExchange, code: Int, b: ByteArray, tipo: String) {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
