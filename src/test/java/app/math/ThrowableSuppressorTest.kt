/*
 * Checks that ThrowableSuppressor.addSuppressed attaches the second exception to the first as its
 * only suppressed exception.
 */
package app.math

import org.junit.Assert.assertSame
import org.junit.Test

class ThrowableSuppressorTest {
  @Test
  fun addSuppressedAttachesTheExceptionToTheCause() {
    val cause = IllegalStateException("cause")
    val extra = RuntimeException("extra")
    ThrowableSuppressor().addSuppressed(cause, extra)
    assertSame(extra, cause.suppressed.single())
  }
}
