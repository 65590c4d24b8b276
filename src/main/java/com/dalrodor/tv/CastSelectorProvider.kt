/*
 * Builds a media route selector that matches Cast devices able to run the default media receiver,
 * returned fresh each time the singleton is invoked as a function.
 */
package com.dalrodor.tv

import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.CastMediaControlIntent

object CastSelectorProvider : () -> MediaRouteSelector {
        @Suppress("DEPRECATION")
        override fun invoke(): MediaRouteSelector {
            return MediaRouteSelector.Builder()
                .addControlCategory(
                    CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                .build()
        }
    }
