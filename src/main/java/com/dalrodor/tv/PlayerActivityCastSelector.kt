/*
 * Builds a route selector matching Cast devices for the default media receiver application,
 * exposed as a no-argument function object.
 */
package com.dalrodor.tv

import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.CastMediaControlIntent

/** Selector de rutas Cast para el receptor "CC1AD845". */
internal object PlayerActivityCastSelector : () -> MediaRouteSelector {
    override operator fun invoke(): MediaRouteSelector =
        MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
            .build()
}
