/*
 * Fetches an image over HTTP, decodes it into a bitmap and hands it to the UI thread, which caches
 * it by URL and shows it only while the activity still displays the channel at the same index; the
 * network work blocks, so it belongs off the main thread.
 */
package com.dalrodor.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

// Downloads the channel logo, caches it and applies it only if the channel has
// not changed in the meantime.
class LoadLogoAction(
        private val url: String,
        private val activity: LiveTvActivity,
        private val forIndex: Int
    ) : () -> Unit {
        override fun invoke() {
            val bmp: Bitmap? = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 10000
                c.readTimeout = 15000
                try {
                    // A status other than 200, a stream that does not decode or any exception
                    // gives no bitmap, and then nothing is cached or shown.
                    if (c.responseCode == 200) c.inputStream.use { BitmapFactory.decodeStream(it) } else null
                } finally {
                    c.disconnect()
                }
            } catch (_: Exception) {
                null
            }
            if (bmp != null) {
                activity.runOnUiThread {
                    activity.logoCache[url] = bmp
                    // A logo that arrives after the channel changed is still cached under its URL
                    // but not shown.
                    if (!activity.isFinishing && forIndex == activity.index) activity.logoView.setImageBitmap(bmp)
                }
            }
        }
    }
