/*
 * Names the JavaScript event emitted when the splash video completes.
 */
package com.talnovex.android

object SplashEventConstants {
    const val SPLASH_VIDEO_COMPLETED = "onSplashVideoComplete"
}
