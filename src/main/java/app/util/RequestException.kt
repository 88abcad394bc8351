/*
 * Runtime exception whose constructors build the message from text, a size, a source code or a
 * failing executor.
 */
package app.util

open class RequestException : RuntimeException {
    constructor(message: String, cause: Throwable) : super(message, cause)

    constructor(message: String) : super(message)

    /**
     * A null size throws NullPointerException at !! before the exception is built.
     */
    constructor(size: Int?) : super("Invalid size: " + size!!.toString())

    // Source 12 keeps the message unchanged
    constructor(
        message: String,
        src: Int
    ) : super(
        if (src == 12) {
            message
        } else {
            "Invalid request builder: $message"
        }
    )

    constructor(
        e: Exception
    ) : super(
        "An exception was thrown by an Executor",
        e
    )
}
