/*
 * Polls a media server in the background for items added since the last run and turns them into
 * grouped system notifications. schedule enqueues a unique periodic job that runs doWork every two
 * hours on a connected network. doWork reads server, user and auth from the shared preferences,
 * fetches the 60 newest movies and episodes, and compares their ids with the comma-joined "seen"
 * list. New episodes go through avisarCapitulos, which notifies only followed series, and new
 * movies through avisarPeliculas; both end in show, which can add a poster from poster. get and q
 * build every API request, and a 401 from get clears the stored auth.
 */
package com.dalrodor.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Aviso de ESTRENOS con la app cerrada.
 *
 * WorkManager revisa cada 2 horas lo que se añadió al servidor desde la
 * última ejecución y publica notificaciones agrupadas: una por serie con
 * capítulos nuevos y una para las películas nuevas (tap abre la ficha).
 *
 * 401 = sesión caducada en el servidor → se limpia el auth, sin reintentos.
 */
class EstrenosWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    companion object {
        /**
         * PREFS names the file holding the avisos, server, user, auth and seen keys, so any code
         * writing those settings must use this same name.
         */
        const val PREFS = "vs-avisos"
        const val CHANNEL = "estrenos"
        private const val WORK = "vs-estrenos"

        fun schedule(ctx: Context) {
            // KEEP leaves an already enqueued job with the WORK name untouched, so calling
            // schedule again does not restart the two-hour period.
            val req = PeriodicWorkRequest.Builder(EstrenosWorker::class.java, 2, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
        }

        fun createChannel(ctx: Context) {
            // Channels exist only from API 26. The existing-channel check makes repeated calls
            // cheap, which matters because show calls this before every notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (mgr.getNotificationChannel(CHANNEL) != null) return
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, "Estrenos", NotificationManager.IMPORTANCE_DEFAULT
                ).also { it.description = "Capítulos nuevos de tus series y películas recién añadidas" }
            )
        }
    }

    private fun prefs() = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun doWork(): Result {
        LegacyTls.install(applicationContext)
        val p = prefs()
        // A missing setting ends in success rather than retry, since a retry would not make it
        // appear; the periodic job still runs again later.
        if (!p.getBoolean("avisos", false)) return Result.success()
        val server = p.getString("server", null) ?: return Result.success()
        val userId = p.getString("user", null) ?: return Result.success()
        val auth = p.getString("auth", null) ?: return Result.success()

        return try {
            // Empty strings from splitting a blank value are dropped, so a first run gets an empty
            // set and only records ids.
            val seen = (p.getString("seen", "") ?: "")
                .split(",").filter { it.isNotEmpty() }.toSet()

            // Only the 60 newest items by creation date are read; if more than 60 were added since
            // the last run, the older ones never show up in a delta.
            val items = get(server, auth,
                "/Items?" + q(
                    "userId" to userId, "Recursive" to "true",
                    "IncludeItemTypes" to "Movie,Episode",
                    "SortBy" to "DateCreated", "SortOrder" to "Descending",
                    "Limit" to "60", "EnableImages" to "false"
                )
            ).optJSONArray("Items") ?: JSONArray()
            // orden keeps the server's newest-first order, which is also the order of the ids
            // stored in the mark.
            val orden = (0 until items.length()).map { items.getJSONObject(it) }

            // La marca guarda todos los items de esta ventana; se aplica al terminar, para que
            // un reintento vuelva a encontrar los nuevos.
            val marca = p.edit().putString("seen", orden.joinToString(",") { it.optString("Id") })
            // Primer arranque: solo toma nota, sin avisar.
            if (seen.isEmpty()) return Result.success().also { marca.apply() }

            // Delta = los que no estaban ya en `seen`.
            val deltaItems = orden.filterNot { seen.contains(it.optString("Id")) }
            // The mark is still written when nothing is new, because the 60-item window may have
            // moved.
            if (deltaItems.isEmpty()) return Result.success().also { marca.apply() }

            // Episodes without a SeriesId cannot be grouped, so they never notify, though their
            // ids still go into the mark.
            val episodios = deltaItems.filter {
                it.optString("Type") == "Episode" && it.optString("SeriesId").isNotEmpty()
            }
            // If a request here throws, control jumps to the catch blocks before marca.apply, so
            // the next run finds the same delta again.
            avisarCapitulos(server, auth, userId, episodios)

            val peliculas = deltaItems.filter { it.optString("Type") == "Movie" }
            avisarPeliculas(server, peliculas)

            marca.apply()
            Result.success()
        } catch (e: SecurityException) {
            // 401 = sesión caducada.
            p.edit().remove("auth").apply()
            // Success, not retry: once auth is removed, later runs stop at the auth check until a
            // new login stores it again.
            Result.success()
        } catch (e: Exception) {
            // Any other failure, such as a non-2xx code, a timeout or bad JSON, asks WorkManager
            // to retry; seen stays unchanged.
            Result.retry()
        }
    }

    private fun avisarCapitulos(server: String, auth: String, userId: String, eps: List<JSONObject>) {
        if (eps.isEmpty()) return
        // Se buscan todas las series de los episodios nuevos y solo se avisa
        // de las que el usuario sigue (favorita o ya vista).
        val sids = eps.map { it.optString("SeriesId") }.distinct()
        val series = get(server, auth, "/Items?" + q(
            "userId" to userId, "Ids" to sids.joinToString(","), "EnableImages" to "false"
        )).optJSONArray("Items") ?: JSONArray()
        for (i in 0 until series.length()) {
            val s = series.getJSONObject(i)
            val ud = s.optJSONObject("UserData") ?: JSONObject()
            // A series counts as followed if it is a favourite or has any play progress. The optX
            // defaults (false, 0) make a missing UserData count as not followed.
            val enFlujo = ud.optBoolean("IsFavorite") ||
                ud.optDouble("PlayedPercentage", 0.0) > 0 ||
                ud.optInt("PlayCount") > 0 || ud.optBoolean("Played")
            if (!enFlujo) continue
            // Sorting by season, then episode, puts the earliest first: S2E9 and S3E1 give "Desde
            // T2E9". A missing number reads as 0.
            val nuevos = eps.filter { it.optString("SeriesId") == s.optString("Id") }
                .sortedWith(compareBy({ it.optInt("ParentIndexNumber") },
                                      { it.optInt("IndexNumber") }))
            val nombre = s.optString("Name")
            val primero = nuevos.first()
            val titulo = if (nuevos.size == 1) "Nuevo capítulo de $nombre"
                         else "${nuevos.size} capítulos nuevos de $nombre"
            val cuerpo = if (nuevos.size == 1)
                "T${primero.optInt("ParentIndexNumber")}E${primero.optInt("IndexNumber")}: ${primero.optString("Name")}"
            else "Desde T${primero.optInt("ParentIndexNumber")}E${primero.optInt("IndexNumber")}. Ya puedes verlos en DalroDor"
            // The series id's hashCode is the notification id, so a later run for the same series
            // replaces its earlier notification instead of adding another.
            show(s.optString("Id").hashCode(), titulo, cuerpo, s.optString("Id"),
                poster(server, s.optString("Id")))
        }
    }

    private fun avisarPeliculas(server: String, pelis: List<JSONObject>) {
        if (pelis.isEmpty()) return
        val nombres = pelis.map { it.optString("Name") }
        // For example, [A, B, C] gives "A, B y C", while five names give "A, B y 3 más".
        val cuerpo = when {
            nombres.size == 1 -> nombres[0]
            nombres.size <= 3 -> nombres.dropLast(1).joinToString(", ") + " y " + nombres.last()
            else -> nombres.take(2).joinToString(", ") + " y " + (nombres.size - 2) + " más"
        }
        val titulo = if (nombres.size == 1) "Película nueva en DalroDor"
                     else "${nombres.size} películas nuevas en DalroDor"
        // Only a lone movie gets an item to open and a poster; tapping a group notification opens
        // the app without openItem.
        val itemId = if (pelis.size == 1) pelis[0].optString("Id") else null
        // The fixed id 1001 makes each new movie notification replace the previous one.
        show(1001, titulo, cuerpo, itemId,
            if (itemId != null) poster(server, itemId) else null)
    }

    private fun show(id: Int, title: String, text: String, itemId: String?, image: Bitmap?) {
        val ctx = applicationContext
        // Without the runtime permission on API 33+, nothing is posted, yet doWork still applies
        // the mark, so those items are not announced later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        createChannel(ctx)

        val intent = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
            // SINGLE_TOP hands the intent to an existing MainActivity instead of stacking a new
            // one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (itemId != null) putExtra("openItem", itemId)
        }
        // The request code equals the notification id, so each series keeps its own PendingIntent;
        // with a shared code, FLAG_UPDATE_CURRENT would overwrite another's openItem extra.
        val pi = PendingIntent.getActivity(
            ctx, id, intent,
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0) or
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(ctx, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(ctx)
        b.setSmallIcon(R.drawable.ic_stat_dalrodor)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setColor(Color.parseColor("#1E88E5"))
            .setAutoCancel(true)
            .setContentIntent(pi)
        if (image != null) b.setLargeIcon(image)
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(id, b.build())
    }

    private fun poster(server: String, id: String): Bitmap? {
        return try {
            // The image request carries no Authorization header. Any non-200 reply, network error
            // or failed decode returns null, and the notification is sent without a large icon.
            val c = (URL("${server.trimEnd('/')}/Items/$id/Images/Primary?maxHeight=256&quality=80")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 15000
            }
            try {
                if (c.responseCode != 200) null
                else c.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                c.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun get(server: String, auth: String, path: String): JSONObject {
        val c = (URL("${server.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Authorization", auth)
            setRequestProperty("Accept", "application/json")
        }
        try {
            // A 401 becomes a SecurityException so doWork can tell an expired session from other
            // errors; other non-2xx codes throw through error and lead to a retry.
            if (c.responseCode == 401) throw SecurityException("Sesión caducada")
            if (c.responseCode !in 200..299) error("HTTP ${c.responseCode}")
            // The whole body is read into memory before parsing.
            return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }

    /**
     * Only values are URL-encoded, for example "Movie,Episode" becomes "Movie%2CEpisode"; keys are
     * joined as written.
     */
    private fun q(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
}
