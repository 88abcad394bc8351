/*
 * Keeps one mutable list used both as a query-parameter sink, which appends encoded strings, and
 * as an animatable value, which reads the first item as a Keyframe; applyTrim reads each item as a
 * ShapeTrim.
 */
package animation.shape

import android.graphics.Path
import keyframe.AnimationValue
import keyframe.KeyframeValue
import keyframe.StaticValue
import query.ParameterSink
import utils.TrimPathUtils
import value.Keyframe
import shared.AnimatableValue
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

class ShapeKeyframeList : ParameterSink, AnimatableValue {
    @JvmField
    val items: ArrayList<Any?>

    constructor() : this(ArrayList<Any?>())

    constructor(items: ArrayList<Any?>) {
        this.items = items
    }

    @Throws(UnsupportedEncodingException::class)
    override fun addParameter(key: String, value: String) {
        // Only the value is URL-encoded as UTF-8, so key "q" and value "a b" give "q=a+b".
        this.items.add(String.format(Locale.US, "%s=%s", key, URLEncoder.encode(value, "UTF-8")))
    }

    override fun createKeyframes(): AnimationValue? {
        // Expects a non-empty list; the first item alone decides which wrapper receives the whole
        // list.
        return if ((this.items[0] as Keyframe).isStatic()) {
            StaticValue(this.items, 1)
        } else KeyframeValue(this.items)
    }

    override fun getItems(): List<Any?> {
        return this.items
    }

    fun applyTrim(trim: Path?) {
        // Runs from the last item to the first, skipping null and hidden trims.
        for (i in this.items.size - 1 downTo 0) {
            val trimPath: ShapeTrim? = this.items.get(i) as ShapeTrim?
            if (trimPath != null && !trimPath.hidden) {
                // Start 50 becomes 0.5, and offset 90 becomes 0.25.
                TrimPathUtils.applyTrimPath(
                    trim,
                    trimPath.start.getFloatValue() / 100.0f,
                    trimPath.end.getFloatValue() / 100.0f,
                    trimPath.offset.getFloatValue() / 360.0f
                )
            }
        }
    }

    override fun isStatic(): Boolean {
        // The size check short-circuits, so an empty list gives false without indexing.
        return this.items.size == 1 && (this.items[0] as Keyframe).isStatic()
    }
}
