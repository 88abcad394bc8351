/*
 * Builds one of four values on each invoke. Kind chooses the builder and the types that context
 * and extra are cast to.
 */
package inapp.preload

import android.content.Context
import androidx.activity.ComponentDialog
import com.clevertap.android.sdk.CleverTapInstanceConfig
import com.facebook.react.views.modal.ReactModalHostView
import p.f

/**
 * Supplier shared by several call sites; [kind] selects what [invoke] builds
 * from [context] and [extra].
 */
class SupplierAdapter(
    val context: Any,
    val extra: Any,
    val kind: Int
) : Function0<Any?> {

    /**
     * Kinds 0 and 2 call the same builder, with kind 2 first taking c() from the config. Any other
     * kind wraps context and extra in a Pair. A context or extra of the wrong type for its kind
     * throws ClassCastException.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> B0.c_2.f_2.g(
            context as Context,
            extra as J6.a_2
        )

        1 -> ReactModalHostView.a(
            context as ReactModalHostView,
            extra as ComponentDialog
        )

        2 -> B0.c_2.f_2.g(
            context as Context,
            (extra as CleverTapInstanceConfig).c()
        )

        else -> {
            val b = context as f
            val c = extra as kotlin.jvm.internal.e
            kotlin.collections.s_2.c(Pair(b, c))
        }
    }
}
