/*
 * Finds Throwable.addSuppressed(Throwable) once, when the object is first used, and exposes it as
 * a nullable Method. The field stays null when no such public method is found.
 */
package app.math

import java.lang.reflect.Method

/** Looks up the `Throwable.addSuppressed(Throwable)` method by reflection. */
object SuppressedExceptions {
    @JvmField
    val addSuppressedMethod: Method?

    init {
        // getMethods returns only public methods, inherited ones included.
        val methods = Throwable::class.java.methods

        var addSuppressed: Method? = null
        for (method in methods) {
            // Requires exactly one parameter of type Throwable, so other overloads are ignored,
            // and the first match wins.
            if (method.name == "addSuppressed"
                && (method.parameterTypes.singleOrNull() == Throwable::class.java)
            ) {
                addSuppressed = method
                break
            }
        }
        addSuppressedMethod = addSuppressed

        for (method in methods) {
            if (method.name == "getSuppressed") {
                break
            }
        }
    }
}
