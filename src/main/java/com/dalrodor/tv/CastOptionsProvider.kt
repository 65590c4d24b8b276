/*
 * Supplies the Cast framework with its session options: a media notification with rewind,
 * play/pause, forward and stop-casting buttons that opens CastControlActivity, media-session
 * support, and the default media receiver, which is stopped when the session ends. Each builder
 * takes the previous result: the notification options go into the media options, and those go into
 * the final CastOptions.
 */
package com.dalrodor.tv

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions

/**
 * Opciones del SDK de Cast. Usa el DEFAULT_MEDIA_RECEIVER de Google ("CC1AD845").
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        // Botones de la notificación de cast
        val notificationOptions = NotificationOptions.Builder()
            .setActions(
                listOf(
                    MediaIntentReceiver.ACTION_REWIND,
                    MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                    MediaIntentReceiver.ACTION_FORWARD,
                    MediaIntentReceiver.ACTION_STOP_CASTING,
                ),
                intArrayOf(0, 1, 2) // índices visibles en la vista compacta
            )
            .setSkipStepMs(10 * 1000L) // botones retroceder/adelantar saltan 10s
            .setTargetActivityClassName(CastControlActivity::class.java.name)
            .build()

        // With the media session enabled, the framework keeps a media session for the cast
        // playback alongside the notification.
        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setMediaSessionEnabled(true)
            .build()

        // Ending the session also stops the receiver app on the Cast device instead of leaving it
        // running there.
        return CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .setStopReceiverApplicationWhenEndingSession(true)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * Null means no session providers beyond the default Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
