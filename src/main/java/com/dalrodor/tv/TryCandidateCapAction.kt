package com.dalrodor.tv

// Records the direct URL as working; when a quality cap is set and there is no
// variant at or below it, stops and reopens the same candidate.
class TryCandidateCapAction(
        private val activity: LiveTvActivity,
        private val id: String,
        private val cap: Int,
        private val ci: Int,
        private val ch: LiveTvActivity.Channel,
        private val my: Int
    ) : () -> Unit {
        override fun invoke() {
            activity.rememberDirect(id, true)
            // A null from the variant check never reopens. An own id at the last candidate index
            // keeps playing as is.
            if (cap > 0 && activity.hasVariantAtOrBelow(cap) == false && (!activity.isOwn(id) || ci != ch.ids.size - 1)) {
                activity.stopStream()
                activity.showMsg("Ajustando la calidad…")
                activity.tryCandidate(my, ci, false)
            }
        }
    }
