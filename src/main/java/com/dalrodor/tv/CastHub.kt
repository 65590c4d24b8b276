/*
 * Keeps the process's Cast session and the banner JSON for what is being sent. init registers a
 * session listener once, and that listener tracks the current session. startLive stores the banner
 * and moves the error callback onto the session's RemoteMediaClient, taking it off any client
 * watched before. An idle-with-error status from the receiver calls LiveCast.onCastError. When the
 * session ends, LiveCast.end runs and the session, watched client and banner are all cleared.
 */
package com.dalrodor.tv

import android.content.Context
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import org.json.JSONObject

// Sesión de Chromecast y lo que muestra el banner de lo que se está enviando.
object CastHub {
    private var cast: CastContext? = null
    private var sesion: CastSession? = null
    private var vigilado: RemoteMediaClient? = null

    // JSON del banner; null si no se envía nada.
    var info: JSONObject? = null
        private set

    fun init(ctx: Context) {
        // A non-null cast means an earlier call succeeded, so the listener is never added twice;
        // after a failure cast stays null and a later call tries again.
        if (cast != null) return
        try {
            @Suppress("DEPRECATION")
            val c = CastContext.getSharedInstance(ctx.applicationContext)
            c.sessionManager.addSessionManagerListener(oyente, CastSession::class.java)
            // Picks up a session that was already connected before the listener existed.
            sesion = c.sessionManager.currentCastSession
            cast = c
        } catch (_: Exception) {
            // Sin Google Play services no hay Chromecast: la app sigue sin sesión.
        }
    }

    fun session(): CastSession? = sesion

    fun startLive(o: JSONObject) {
        info = o
        // With no session or no media client only the banner is kept, and no error callback is
        // attached.
        val rc = sesion?.remoteMediaClient ?: return
        // Same client as before: its callback is already in place.
        if (rc === vigilado) return
        vigilado?.unregisterCallback(errores)
        rc.registerCallback(errores)
        vigilado = rc
    }

    fun updateLive(o: JSONObject) { info = o }

    // El receptor se queda parado por un error: lo atiende LiveCast.
    private val errores = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val st = vigilado?.mediaStatus ?: return
            // Only idle caused by an error counts; idle for any other reason is ignored.
            if (st.playerState == MediaStatus.PLAYER_STATE_IDLE && st.idleReason == MediaStatus.IDLE_REASON_ERROR)
                LiveCast.onCastError()
        }
    }

    private val oyente = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(s: CastSession, sessionId: String) { sesion = s }
        override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) { sesion = s }
        override fun onSessionEnded(s: CastSession, error: Int) {
            LiveCast.end()
            // The old client is detached before the reference is dropped, so its status updates
            // stop reaching LiveCast.
            vigilado?.unregisterCallback(errores)
            vigilado = null
            sesion = null
            info = null
        }
        override fun onSessionStarting(s: CastSession) {}
        override fun onSessionStartFailed(s: CastSession, error: Int) {}
        override fun onSessionEnding(s: CastSession) {}
        override fun onSessionResuming(s: CastSession, sessionId: String) {}
        override fun onSessionResumeFailed(s: CastSession, error: Int) {}
        override fun onSessionSuspended(s: CastSession, reason: Int) {}
    }
}
