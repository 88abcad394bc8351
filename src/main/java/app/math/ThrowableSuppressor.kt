/*
 * Attaches one throwable to another as suppressed through the reflected method, and does nothing
 * when that method was not found.
 */
package app.math

public open class ThrowableSuppressor {
    public constructor()

    public constructor(@Suppress("UNUSED_PARAMETER") unused: Int)

    public open fun addSuppressed(
        cause: Throwable,
        exception: Throwable
    ) {
        // Exceptions thrown by invoke are not caught here.
        SuppressedExceptions.addSuppressedMethod?.let { addSuppressed ->
            addSuppressed.invoke(cause, exception)
            return
        }
    }
}
