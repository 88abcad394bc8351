package com.talnovex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation
import java.net.URL

/**
 * Utility class for image processing and loading
 */
@Instrumented
object ImageUtils {

    private const val TAG = "ImageUtils"

    /**
     * Converts a bitmap to a circular bitmap
     */
    fun getCircularBitmap(bitmap: Bitmap): Bitmap {
        // Use the smallest dimension to create a perfect circle
        val size = Math.min(bitmap.width, bitmap.height)
        
        // Crop the bitmap to square
        val x = (bitmap.width - size) / 2
        val y = (bitmap.height - size) / 2
        // Centred crop: a 300x200 image gives size 200, x 50, y 0, keeping the middle 200x200.
        val croppedBitmap = Bitmap.createBitmap(bitmap, x, y, size, size)

        // ARGB_8888 keeps an alpha channel, so pixels outside the circle stay transparent.
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        
        val rect = Rect(0, 0, size, size)

        paint.isAntiAlias = true
        // Clears the canvas to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0)
        
        // Draw perfect circle
        val radius = size / 2f
        // For size 200 the circle is centred at (100,100) with radius 100, touching all four
        // edges.
        canvas.drawCircle(radius, radius, radius, paint)
        
        // Draw the bitmap in circular shape
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(croppedBitmap, rect, rect, paint)

        return output
    }

    /**
     * Load bitmap from URL
     * @param imageUrl The URL of the image to load
     * @param timeout Timeout in milliseconds (default: 5000ms)
     * @return Bitmap or null if loading fails
     */
    fun loadBitmapFromUrl(imageUrl: String, timeout: Int = 5000): Bitmap? {
        // Network I/O runs on the calling thread, so this must not be called from the main thread.
        // Any failure, including a timeout or bad URL, returns null.
        return try {
            LogInstrumentation.d(TAG, "Loading image from: $imageUrl")
            
            val url = URL(imageUrl)
            val connection = URLConnectionInstrumentation.openConnection(url.openConnection())
            // The timeout bounds connecting and each read separately, so the total time can exceed
            // it.
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.doInput = true
            connection.connect()
            
            val input = connection.getInputStream()
            // A stream that is not a decodable image yields null rather than an exception.
            val bitmap = input.use { BitmapFactoryInstrumentation.decodeStream(it) }
            
            if (bitmap != null) {
                LogInstrumentation.d(TAG, "✅ Image loaded successfully")
            } else {
                LogInstrumentation.w(TAG, "Failed to decode bitmap")
            }
            
            bitmap
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Error loading image: ${e.message}", e)
            null
        }
    }

    /**
     * Load and convert to circular bitmap
     * @param imageUrl The URL of the image to load
     * @param timeout Timeout in milliseconds (default: 5000ms)
     * @return Circular bitmap or null if loading fails
     */
    fun loadCircularBitmapFromUrl(imageUrl: String, timeout: Int = 5000): Bitmap? {
        val bitmap = loadBitmapFromUrl(imageUrl, timeout) ?: return null
        return getCircularBitmap(bitmap)
    }
}
