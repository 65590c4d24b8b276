/*
 * Runs Media3 offline downloads as a foreground service. It gives the framework the download
 * manager from Descargas, a platform scheduler for resuming once requirements are met again, and a
 * progress notification whose text shows which network requirement is unmet. On the first
 * getDownloadManager call it attaches a listener that posts its own notification when a download
 * completes or fails, worded from the download's stored metadata. Both kinds of notification open
 * the downloads screen through abrirDescargas.
 */
package com.dalrodor.tv

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.exoplayer.scheduler.Scheduler

/**
 * Servicio de descargas para ver sin conexión (Media3).
 */
@androidx.annotation.OptIn(UnstableApi::class)
class DescargasService : DownloadService(
    1801,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    "vs-descargas",
    R.string.app_name, 0,
) {
    /**
     * The flag lives in the companion, so it outlives any single service instance and the listener
     * is added only on the first call in the process.
     */
    companion object { private var avisosPuestos = false }

    override fun getDownloadManager(): DownloadManager {
        val m = Descargas.manager(this)
        if (!avisosPuestos) {            // 1 sola vez: avisos de terminación
            avisosPuestos = true
            // The application context keeps the listener from holding a reference to the service.
            m.addListener(Terminadas(applicationContext))
        }
        return m
    }

    /**
     * PlatformScheduler lets the platform restart the service when download requirements are met
     * again; 1802 is the job id it registers under.
     */
    override fun getScheduler(): Scheduler = PlatformScheduler(this, 1802)

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification {
        // Unmetered is tested first, so when both network bits are set in the flags, the wifi
        // message is shown.
        val texto = when {
            (notMetRequirements and Requirements.NETWORK_UNMETERED) != 0 -> "Esperando wifi para seguir descargando"
            (notMetRequirements and Requirements.NETWORK) != 0 -> "Esperando conexión a internet"
            else -> "Descargando para ver sin conexión"
        }
        return DownloadNotificationHelper(this, "vs-descargas")
            .buildProgressNotification(this, R.drawable.ic_stat_dalrodor, abrirDescargas(this),
                texto, downloads, notMetRequirements)
    }

    /** Avisa cuando una descarga termina (ok o fallo). */
    private class Terminadas(private val ctx: Context) : DownloadManager.Listener {
        /**
         * Called on every download change; only the completed and failed states produce a notice,
         * and every other state returns early.
         */
        override fun onDownloadChanged(m: DownloadManager, d: Download, error: Exception?) {
            val meta = Descargas.meta(d)
            // Empty parts are dropped before joining: title A with subtitle B gives "A · B", while
            // title A alone gives just "A" with no separator.
            val cuerpo = listOf(meta.optString("title"), meta.optString("subtitle"))
                .filter { it.isNotEmpty() }.joinToString(" · ")
            val (titulo, texto) = when (d.state) {
                Download.STATE_COMPLETED -> "✅ Lista para ver sin conexión" to cuerpo
                Download.STATE_FAILED -> "No se pudo descargar" to
                    "$cuerpo. Bórrala y vuelve a intentarlo."
                else -> return
            }
            // Errors while posting are caught and ignored, so a notification failure never
            // propagates out of the listener.
            try {
                val b = Notification.Builder(ctx)
                // Notification channels exist only from Android O; older builders take no channel
                // id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setChannelId("vs-descargas")
                b.setSmallIcon(R.drawable.ic_stat_dalrodor)
                    .setContentTitle(titulo).setContentText(texto)
                    .setContentIntent(abrirDescargas(ctx)).setAutoCancel(true)
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The id is derived from the request id's hash, so a later notice for the same
                // download replaces the earlier one.
                nm.notify(d.request.id.hashCode(), b.build())
            } catch (_: Exception) { }
        }
    }
}

/** Al tocar la notificación de descarga, abre la pantalla de Descargas. */
fun abrirDescargas(ctx: Context): PendingIntent = PendingIntent.getActivity(
    ctx, 1803, Intent(ctx, DescargasActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
)
