package com.dalrodor.tv

import android.content.Context
import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * Descargas para ver sin conexión: un solo DownloadManager por proceso,
 * con la caché en los ficheros de la app y los subtítulos aparte.
 */
@androidx.annotation.OptIn(UnstableApi::class)
object Descargas {
    // Las descargas se pueden ver hasta 30 días después de la última sesión con internet.
    private const val VIGENCIA = 30L * 24 * 3600 * 1000

    private var manager: DownloadManager? = null
    private var cache: SimpleCache? = null
    private var db: StandaloneDatabaseProvider? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("vs-descargas", Context.MODE_PRIVATE)

    @Synchronized
    private fun db(ctx: Context) = db ?: StandaloneDatabaseProvider(ctx.applicationContext).also { db = it }

    @Synchronized
    private fun cache(ctx: Context): SimpleCache = cache ?: SimpleCache(
        File(ctx.applicationContext.filesDir, "descargas"), NoOpCacheEvictor(), db(ctx)
    ).also { cache = it }

    @Synchronized
    fun manager(ctx: Context): DownloadManager = manager ?: DownloadManager(
        ctx.applicationContext, db(ctx), cache(ctx),
        DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2)
    ).also {
        // Solo con wifi (red sin límite de datos).
        it.requirements = Requirements(Requirements.NETWORK_UNMETERED)
        manager = it
    }

    fun get(ctx: Context, id: String): Download? = manager(ctx).downloadIndex.getDownload(id)

    /** Datos de la petición: el JSON con title, subtitle y subs. */
    fun meta(d: Download): JSONObject = try {
        JSONObject(String(d.request.data, Charsets.UTF_8))
    } catch (_: Exception) { JSONObject() }

    /** Lee solo de la caché: nunca va a la red. */
    fun lectorSinRed(ctx: Context): CacheDataSource.Factory = CacheDataSource.Factory()
        .setCache(cache(ctx))
        .setUpstreamDataSourceFactory(null)
        .setCacheWriteDataSinkFactory(null)

    fun extraDir(ctx: Context, id: String) = File(ctx.filesDir, "descargas-extra/$id")

    // Sesión en vivo con el servidor: renueva la validez de las descargas.
    fun renovar(ctx: Context) = prefs(ctx).edit().putLong("online", System.currentTimeMillis()).apply()

    fun validas(ctx: Context): Boolean {
        val t = prefs(ctx).getLong("online", 0L)
        return t > 0 && System.currentTimeMillis() - t < VIGENCIA
    }

    fun guardarPosicion(ctx: Context, id: String, pos: Long, dur: Long) =
        prefs(ctx).edit().putLong("pos-$id", pos).putLong("dur-$id", dur).apply()

    // Vista hasta el final: vuelve a empezar.
    fun posicion(ctx: Context, id: String): Long {
        val p = prefs(ctx)
        val pos = p.getLong("pos-$id", 0L)
        return if (pos >= p.getLong("dur-$id", Long.MAX_VALUE)) 0L else pos
    }

    /** Baja los subtítulos, pone la descarga en cola y avisa a la página (fuera del hilo de UI). */
    fun descargar(activity: MainActivity, itemId: String, url: String, meta: JSONObject) {
        val err = try {
            val dir = extraDir(activity, itemId).apply { mkdirs() }
            val subs = meta.optJSONArray("subs")
            for (i in 0 until (subs?.length() ?: 0)) {
                val s = subs!!.optJSONObject(i) ?: continue
                File(dir, s.optString("file")).writeBytes(URL(s.optString("url")).readBytes())
            }
            val req = DownloadRequest.Builder(itemId, Uri.parse(url))
                .setData(meta.toString().toByteArray(Charsets.UTF_8)).build()
            DownloadService.sendAddDownload(activity, DescargasService::class.java, req, false)
            null
        } catch (e: Exception) { "No se pudo descargar: " + e.message }
        activity.runOnUiThread { DownloadNotifyAction(activity, itemId)(err) }
    }

    fun borrar(ctx: Context, id: String) {
        DownloadService.sendRemoveDownload(ctx, DescargasService::class.java, id, false)
        extraDir(ctx, id).deleteRecursively()
        prefs(ctx).edit().remove("pos-$id").remove("dur-$id").apply()
    }
}
