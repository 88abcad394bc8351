/*
 * Exposes to JavaScript, under the name from getName, one install method that hands an APK file to
 * the system package installer. The method shares the file through a FileProvider and starts a
 * view activity for it.
 */
package com.talnovex.android

import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File

@ReactModule(name = "APKInstallerModule")
class APKInstallerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "APKInstaller"
  }

  @ReactMethod
  fun install(filePath: String) {
    val context = reactApplicationContext
    val file = File(filePath)
    // A missing file returns silently, and the JavaScript caller receives no error.
    if (!file.exists()) return

    val intent = Intent(Intent.ACTION_VIEW)
    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
    // context rather than from an activity.
    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

    // The authority is the package name plus ".provider"; getUriForFile throws if no provider with
    // that authority is declared.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)

    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.setDataAndType(uri, "application/vnd.android.package-archive")

    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
    intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.packageName)

    context.startActivity(intent)
  }
}
