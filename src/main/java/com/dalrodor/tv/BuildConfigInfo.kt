/*
 * Holds the app version string as a compile-time constant.
 */
package com.dalrodor.tv

object BuildConfigInfo {
    const val VERSION = "3.9.3"
}
