package com.dalrodor.tv

// Stops the stream and keeps trying with the next candidate in order.
class TryNextCandidateAction(
        private val activity: LiveTvActivity,
        private val my: Int,
        private val ci: Int
    ) : () -> Unit {
        override fun invoke() {
            // The current stream is stopped before the next candidate index is opened.
            activity.stopStream()
            activity.tryCandidate(my, ci + 1, true)
        }
    }
