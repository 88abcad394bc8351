package com.talnovex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.facebook.FacebookSdk
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README): `mvn -B test -Dtest=StartApp`. Robolectric creates MainApplication
 * from the manifest, the test creates the manifest's androidx.startup provider as Android would,
 * and starts MainActivity; React Native's native loadApp is a no-op
 * (ShadowReactActivityDelegate). Prints the view tree with its texts and writes a PNG of the screen
 * (-Dstart.png=FILE, default target/start-screen.png) with Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReactActivityDelegate::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    println("Application: ${app.javaClass.name}")
    // Android creates the manifest's providers before the app starts; Robolectric leaves that to the caller.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talnovex.android.androidx-startup")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ShadowLooper.idleMainLooper()
    // MainApplication initializes Facebook's SDK on a background dispatcher.
    val end = System.currentTimeMillis() + 10_000
    while (!FacebookSdk.isInitialized() && System.currentTimeMillis() < end) Thread.sleep(20)
    println("CleverTap default instance: ${app.cleverTapDefaultInstance != null}, Facebook SDK initialized: ${FacebookSdk.isInitialized()}")
    println("App in the foreground: ${MainApplication.isAppInForeground}")
    val root = activity.window.decorView
    println("Screen of ${activity.javaClass.name}:")
    dump(root, "  ")

    val width = if (root.width > 0) root.width else 1080
    val height = if (root.height > 0) root.height else 1920
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File(System.getProperty("start.png") ?: "target/start-screen.png").absoluteFile
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("PNG of the screen: $file")
  }

  private fun dump(view: View, indent: String) {
    if (view.visibility == View.GONE) return
    val id = if (view.id != View.NO_ID) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
    val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
    val hidden = if (view.visibility == View.INVISIBLE) " (invisible)" else ""
    println("$indent${view.javaClass.simpleName}$id$text$hidden")
    if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
  }
}
