@file:JvmName("DescargasServiceKt")

package com.dalrodor.tv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** Al tocar la notificación de descarga, abre la pantalla de Descargas. */
fun abrirDescargas(ctx: Context): PendingIntent = PendingIntent.getActivity(
    ctx, 1803, Intent(ctx, DescargasActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
)
