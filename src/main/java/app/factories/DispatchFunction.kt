/*
 * Implements a single Function1 whose integer mode, fixed at construction, picks one small
 * conversion for every call: view ids, bitmap loading and PNG encoding, file reading, UI state
 * checks, coroutine element filtering, and string hashing and formatting. The caller must pass an
 * argument of the type the chosen branch casts to, or a ClassCastException is thrown. Any mode
 * without its own branch, including negative ones, runs the final branch.
 */
package app.factories

import app.context.ScopedElement
import app.context.TaggedElement
import app.push.DownloadStatus
import app.push.DownloadedBitmap
import app.state.StateChecks
import app.touch.TouchHandler
import app.touch.TouchRouter
import app.ui2.ActivityState
import app.ui2.AppearanceHandler
import app.ui2.Stateful
import app.ui2.ToggleableStateful
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.view.View
import androidx.camera.core.MeteringPoint
import androidx.work.impl.utils.PreferenceUtils
import com.facebook.react.ReactHost
import com.facebook.react.common.mapbuffer.MapBuffer
import com.facebook.react.common.mapbuffer.ReadableMapBuffer
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsLocalAccessor
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.coroutines.CoroutineContext

// One shared function class; the mode picks which small function body runs.
class DispatchFunction(@JvmField val mode: Int) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        return when (mode) {
        0 -> ((p1 as View).id as Int)
        // Returns the bitmap and its bytes only when the status is spontaneous, and null for any
        // other status. Both fields are asserted non-null, so a spontaneous result missing either
        // one throws.
        1 -> ((p1 as DownloadedBitmap).let {
            when(it.status) {
    DownloadStatus.spontaneous -> Pair(it.bitmap!!, it.bytes!!)
    else -> null
        }})
        // True only when the handler's state passes StateChecks.isFinal and the handler is not
        // ignored.
        2 -> ((p1 as TouchHandler).let {p: TouchHandler -> val point: PointF = TouchRouter.sharedPoint; StateChecks.isFinal(p.state) && !p.isIgnored})
        // The first decode uses inJustDecodeBounds, so only the dimensions are read. A width or
        // height of -1 means the file cannot be decoded as an image, so null is returned without a
        // full decode. A null or missing file also gives null.
        3 -> ((p1 as File?).let { if (it != null && it.exists()) { val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactoryInstrumentation.decodeFile(it.path, o); if (o.outWidth != -1 && o.outHeight != -1) BitmapFactoryInstrumentation.decodeFile(it.absolutePath) else null } else null } as Bitmap?)
        4 -> ((p1 as File?).let { it?.readBytes() } as ByteArray?)
        5 -> ((p1 as ByteArray).let { BitmapFactoryInstrumentation.decodeByteArray(it, 0, it.size) } as Bitmap?)
        // A null bitmap gives null. PNG is lossless, so the quality value of 100 has no effect on
        // the output.
        6 -> ((p1 as Bitmap?).let { it?.let { b -> val s = ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.PNG, 100, s); s.toByteArray() } } as ByteArray?)
        7 -> ((p1 as Stateful).let { it.isEnabled })
        // Throws if the Stateful is not also a ToggleableStateful.
        8 -> ((p1 as Stateful).let { it as ToggleableStateful } as ToggleableStateful)
        // Throws if the Stateful is not an AppearanceHandler.
        9 -> ((p1 as Stateful).let { (it as AppearanceHandler).owner().activityState == ActivityState.INACTIVE } as Boolean)
        10 -> ((p1 as Number).let { 0.0f } as Float)
        11 -> ((p1 as Map<*, *>).let { }).let { }
        12 -> ((p1 as Pair<*, *>).let { }).let { }
        13 -> ((p1 as Pair<*, *>).let { }).let { }
        14 -> ((p1 as Pair<*, *>).let { }).let { }
        15 -> ((p1 as Pair<*, *>).let { }).let { }
        16 -> (ReactNativeFeatureFlagsLocalAccessor.b(p1 as String))
        17 -> (ReactNativeFeatureFlagsLocalAccessor.a(p1 as String))
        // For example, a point at x 0.5 and y 0.25 becomes "(0.5, 0.25)".
        18 -> ((p1 as MeteringPoint).let { "(" + it.x + ", " + it.y + ")" } as String)
        19 -> ((p1 == null) as Boolean)
        // The safe cast gives null for any other kind of context element.
        20 -> ((p1 as CoroutineContext.Element).let { it as? ScopedElement } as ScopedElement?)
        21 -> ((p1 as CoroutineContext.Element).let { it as? TaggedElement } as TaggedElement?)
        // Builds a name-based UUID from the UTF-8 bytes, so the same string always gives the same
        // id. If the JDK throws InternalError because MD5 is missing, the string's hashCode is
        // returned as decimal text instead.
        22 -> ((p1 as String).let { str -> try { UUID.nameUUIDFromBytes(str.toByteArray(Charsets.UTF_8)) } catch (e: InternalError) { null }?.toString() ?: str.hashCode().toString() } as String)
        // Formats as two zero-padded lowercase hex digits. A negative byte uses its unsigned
        // value, so -1 becomes "ff".
        23 -> ((p1 as Byte).let { "%02x".format(it) } as String)
        24 -> ((p1 as Long).let { PreferenceUtils.a(it) })
        25 -> (ReactHost.a(p1 as Boolean))
        26 -> (ReadableMapBuffer.a(p1 as MapBuffer.Entry))
        27 -> (DefaultReactHost.b(p1 as Exception))
        28 -> (DefaultReactHost.a(p1 as Exception))
    else -> (DefaultReactHost.c(p1 as Exception))
    }
}
}
