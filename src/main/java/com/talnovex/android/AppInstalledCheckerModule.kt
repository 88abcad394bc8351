/*
 * Lets JavaScript ask whether a package with a given name is installed by looking it up in the
 * PackageManager and resolving a boolean promise.
 */
package com.talnovex.android

import android.content.pm.PackageManager
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppInstalledCheckerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "AppInstalledCheckerModule"
  }

  @ReactMethod
  fun checkPackageName(packageName: String?, promise: Promise) {
    // Null, empty or whitespace-only names are rejected before any lookup, so the promise never
    // resolves false for them.
    if (packageName.isNullOrBlank()) {
      promise.reject("INVALID_ARGUMENT", "Package name must not be null or empty")
      return
    }

    try {
      val pm = reactApplicationContext.packageManager

      // Android 13 added the PackageInfoFlags overload; the returned info is unused, and only
      // whether the lookup throws matters.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
      } else {
        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
      }

      // Package is installed
      promise.resolve(true)
    } catch (e: PackageManager.NameNotFoundException) {
      // Package is not installed
      promise.resolve(false)
    } catch (e: Exception) {
      // Any failure other than a missing package rejects the promise instead of resolving false.
      promise.reject("ERROR", "Failed to check package: " + e.localizedMessage)
    }
  }
}
