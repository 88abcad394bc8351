/*
 * Draws a bitmap inside an SVG image rectangle, loading it through the Fresco image pipeline. draw
 * renders straight away when the bitmap is already in the memory cache. Otherwise it sets
 * requested and starts an asynchronous decode, whose result goes to a SvgImageDataSubscriber on
 * the UI thread. renderBitmap fits the bitmap's own bounds into the rectangle from computeRect
 * using align and meetOrSlice. It then clips, draws with opacity and records the drawn area as the
 * client rect.
 */
package com.horcrux.svg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.imagehelper.ImageSource
import java.util.concurrent.atomic.AtomicBoolean
import viewbox.ViewBoxHelper

class SvgImageView(context: ThemedReactContext?) : RenderableView(context) {
    /**
     * Position and size of the image rectangle, resolved by computeRect against the width or
     * height of the viewport.
     */
    @JvmField var left: SvgLength? = null
    @JvmField var top: SvgLength? = null
    @JvmField var rectWidth: SvgLength? = null
    @JvmField var rectHeight: SvgLength? = null
    @JvmField var src: String? = null
    /**
     * Intrinsic bitmap size; zero means unknown, and renderBitmap fills it from the bitmap it
     * draws.
     */
    @JvmField var imageWidth = 0
    @JvmField var imageHeight = 0
    @JvmField var align: String? = null
    @JvmField var meetOrSlice = 0
    /**
     * While true, draw returns at once, with no drawing and no new fetch.
     */
    @JvmField val requested = AtomicBoolean(false)

    fun renderBitmap(canvas: Canvas, paint: Paint, image: Bitmap, opacity: Float) {
        // If either dimension is zero, both are replaced, so a half-known size is overwritten by
        // the bitmap's own size.
        if (this.imageWidth == 0 || this.imageHeight == 0) {
            this.imageWidth = image.width
            this.imageHeight = image.height
        }
        val rect = computeRect()
        val vbRectF = RectF(0F, 0F, imageWidth.toFloat(), imageHeight.toFloat())

        // The matrix maps the bitmap's bounds onto the target rectangle, and vbRectF becomes the
        // destination area that drawBitmap stretches the whole bitmap over.
        val matrix = ViewBoxHelper.viewBoxMatrix(vbRectF, rect, align, meetOrSlice)
        matrix.mapRect(vbRectF)

        // Clipping to the image rectangle cuts off any part that a slice scaling pushes past it;
        // the element's clip path, if any, is added on top.
        canvas.clipPath(getPath(canvas, paint))
        getClipPath(canvas, paint)?.let { canvas.clipPath(it) }

        val imagePaint = Paint()
        // The result is truncated, so an opacity of 0.5 gives alpha 127.
        imagePaint.alpha = (opacity * 0xFF).toInt()
        canvas.drawBitmap(image, null, vbRectF, imagePaint)
        // Mapped through mCTM after drawing, so the client rect is reported in canvas coordinates.
        mCTM.mapRect(vbRectF)
        setClientRect(vbRectF)
    }

    fun computeRect(): RectF {
        val x = relativeOnWidth(left)
        val y = relativeOnHeight(top)
        // Falls back to the scaled bitmap size when no size was given
        val w = relativeOnWidth(rectWidth).let { if (it == 0.0) (imageWidth * mScale).toDouble() else it }
        val h = relativeOnHeight(rectHeight).let { if (it == 0.0) (imageHeight * mScale).toDouble() else it }

        return RectF(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat())
    }

    override fun getPath(canvas: Canvas?, paint: Paint?): Path {
        // A new Path is made on each call, so mPath holds only the current rectangle.
        mPath = Path()
        val rect = computeRect()
        mPath.addRect(rect, Path.Direction.CW)
        return mPath
    }

    override fun draw(canvas: Canvas, paint: Paint, opacity: Float) {
        // A fetch is already in progress
        if (requested.get()) {
            return
        }

        val imagePipeline = ImagePipelineFactory.getInstance().imagePipeline
        val uri = ImageSource(mContext, src).uri

        val imageRequest = ImageRequest.fromUri(uri)

        val inMemoryCache = imagePipeline.isInBitmapMemoryCache(imageRequest)

        // On a cache hit, the image is rendered synchronously within this draw call.
        if (inMemoryCache) {
            val dataSource = imagePipeline.fetchImageFromBitmapCache(
                    imageRequest!!,
                    mContext)
            try {
                // A null result, an image that is not a static bitmap, or a missing bitmap ends
                // this draw without drawing.
                val image = dataSource.result ?: return
                try {
                    val closeableImage = image.get()
                    if (closeableImage !is CloseableStaticBitmap)
                        return
                    val bitmap = closeableImage.underlyingBitmap ?: return
                    renderBitmap(canvas, paint, bitmap, opacity * mOpacity)
                } catch (imageRef: Exception) {
                    throw IllegalStateException(imageRef)
                } finally {
                    // Releasing the reference in finally frees it whether rendering succeeded or
                    // threw.
                    image.close()
                }
                return
            } catch (e: Exception) {
                // The IllegalStateException from the inner block is wrapped once more here.
                throw IllegalStateException(e)
            } finally {
                dataSource.close()
            }
        }

        // Set before fetching, so draw calls made while the decode runs do not start a second
        // request.
        requested.set(true)

        var dataSource1 = imagePipeline.fetchDecodedImage(
                imageRequest,
                mContext
        )

        val subscriber = SvgImageDataSubscriber(this)

        val mainThreadExecutor = UiThreadImmediateExecutorService.getInstance()
        // Callbacks run on the UI thread; this draw pass itself draws no image.
        dataSource1.subscribe(subscriber, mainThreadExecutor)
    }
}
