package com.dalrodor.tv

// Retries the same candidate. For an id that is not our own, a path loaded
// from disk is forgotten; otherwise the direct URL is recorded as failing.
class TryCandidateRetryAction(
        private val activity: LiveTvActivity,
        private val id: String,
        private val my: Int,
        private val ci: Int
    ) : () -> Unit {
        override fun invoke() {
            // Own ids skip this bookkeeping and are simply retried.
            if (!activity.isOwn(id)) {
                // The disk-loaded path is dropped once, so a later failure marks the direct URL as
                // failing instead.
                if (activity.pathFromDisk.remove(id)) activity.forgetPath(id)
                else activity.rememberDirect(id, false)
            }
            activity.tryCandidate(my, ci, false)
        }
    }
