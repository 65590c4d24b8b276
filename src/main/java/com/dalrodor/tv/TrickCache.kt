package com.dalrodor.tv

import android.util.LruCache

/** Caché de 12 MiB de imágenes de previsualización; el tamaño se mide en bytes. */
internal class TrickCache : LruCache<Int, ByteArray>(12 * 1024 * 1024) {
        /**
         * A single entry over 12 MiB is evicted right after insertion.
         */
        override fun sizeOf(key: Int, value: ByteArray): Int = value.size
    }
