// STAND-IN: a plain Chromecast device for the tests (no Google Play services here). It hands a cast
// session to CastHub through the SDK's session listener, records what is loaded on it, accepts or
// refuses loads, and can report a playback error. It plays nothing.
package com.dalrodor.tv.stubs

import android.content.Context
import com.dalrodor.tv.CastHub
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`

class ChromecastFalso {
    companion object {
        // CastHub asks for the CastContext once per process: its listener is kept for later devices.
        private var oyente: SessionManagerListener<CastSession>? = null
    }

    /** Whether the device accepts the next loads. */
    var acepta = true
    /** URLs loaded on the device, in order. */
    val cargas = ArrayList<String>()

    private val session: CastSession = mock(CastSession::class.java)
    private val rc: RemoteMediaClient = mock(RemoteMediaClient::class.java)
    private var callback: RemoteMediaClient.Callback? = null
    private var estado: MediaStatus? = null

    init {
        `when`(session.remoteMediaClient).thenReturn(rc)
        `when`(rc.mediaStatus).thenAnswer { estado }
        doAnswer { callback = it.getArgument(0); null }.`when`(rc).registerCallback(any())
        `when`(rc.load(any(MediaLoadRequestData::class.java))).thenAnswer { inv ->
            cargas.add(inv.getArgument<MediaLoadRequestData>(0).mediaInfo!!.contentId)
            resultado(if (acepta) Status.RESULT_SUCCESS else Status(CommonStatusCodes.ERROR))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun resultado(st: Status): PendingResult<RemoteMediaClient.MediaChannelResult> {
        val r = mock(RemoteMediaClient.MediaChannelResult::class.java)
        `when`(r.status).thenReturn(st)
        val p = mock(PendingResult::class.java) as PendingResult<RemoteMediaClient.MediaChannelResult>
        doAnswer { it.getArgument<ResultCallback<RemoteMediaClient.MediaChannelResult>>(0).onResult(r); null }
            .`when`(p).setResultCallback(any())
        return p
    }

    /** The user picks this device: the SDK starts a session and tells its listeners. */
    fun conectar(ctx: Context) {
        if (oyente == null) mockStatic(CastContext::class.java).use { st ->
            val cc = mock(CastContext::class.java)
            val sm = mock(SessionManager::class.java)
            `when`(cc.sessionManager).thenReturn(sm)
            @Suppress("UNCHECKED_CAST")
            doAnswer { oyente = it.getArgument(0) as SessionManagerListener<CastSession>; null }
                .`when`(sm).addSessionManagerListener(any(), any<Class<CastSession>>())
            @Suppress("DEPRECATION")
            st.`when`<CastContext> { CastContext.getSharedInstance(any(Context::class.java)) }.thenReturn(cc)
            CastHub.init(ctx)
        }
        oyente!!.onSessionStarted(session, "sesion-falsa")
    }

    /** The receiver stops on an error while playing. */
    fun errorDeReproduccion() {
        estado = mock(MediaStatus::class.java).also {
            `when`(it.playerState).thenReturn(MediaStatus.PLAYER_STATE_IDLE)
            `when`(it.idleReason).thenReturn(MediaStatus.IDLE_REASON_ERROR)
        }
        callback?.onStatusUpdated()
    }

    fun desconectar() = oyente!!.onSessionEnded(session, 0)
}
