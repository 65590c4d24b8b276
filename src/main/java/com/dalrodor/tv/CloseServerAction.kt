/*
 * Asks the server to stop the transcoding tied to a play session and to close an opened live
 * stream, each only when its id is non-null.
 */
package com.dalrodor.tv

// Closes the server-side encoding and the live stream that this playback
// opened. Ignores failures.
class CloseServerAction(
        private val playSessionId: String?,
        private val activity: LiveTvActivity,
        private val liveStreamId: String?
    ) : () -> Unit {
        override fun invoke() {
            // Each request has its own try block, so a failure while deleting the encoding still
            // lets the live stream close.
            try {
                playSessionId?.let {
                    val dev = activity.req.optString("deviceId")
                    activity.jf(
                        "DELETE",
                        "/Videos/ActiveEncodings?deviceId=" + activity.enc(dev) + "&playSessionId=" + activity.enc(it)
                    )
                }
            } catch (_: Exception) {
            }
            try {
                liveStreamId?.let { activity.jf("POST", "/LiveStreams/Close?liveStreamId=" + activity.enc(it)) }
            } catch (_: Exception) {
            }
        }
    }
