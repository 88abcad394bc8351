package com.talnovex.android

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native module "UPIAppsModule": lists the installed apps that handle a UPI payment link
 * (upi://pay), so JS can offer them. The manifest's <queries> entry makes them visible on API 30+.
 */
class UPIAppsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "UPIAppsModule"

    /** Resolves an array of {packageName, appName}, one per app, empty when none is installed. */
    @ReactMethod
    fun getUPIApps(promise: Promise) {
        try {
            val pm = reactApplicationContext.packageManager
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"))
            val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                pm.queryIntentActivities(intent, 0)
            }

            val apps = Arguments.createArray()
            activities.distinctBy { it.activityInfo.packageName }.forEach { info ->
                apps.pushMap(Arguments.createMap().apply {
                    putString("packageName", info.activityInfo.packageName)
                    putString("appName", info.loadLabel(pm).toString())
                })
            }
            promise.resolve(apps)
        } catch (e: Exception) {
            promise.reject("UPI_APPS_ERROR", "Failed to list UPI apps: " + e.localizedMessage)
        }
    }
}
