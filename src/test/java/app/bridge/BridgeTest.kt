/*
 * Checks two helpers. AttributeMapper.toAttributes turns a JavaOnlyMap into plain attributes, and
 * ErrorWithFlag's flag decides whether a stack trace is captured.
 */
package app.bridge

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
  @Test
  fun toAttributesKeepsScalarsAndSkipsNullMapAndArray() {
    val input = JavaOnlyMap.of("flag", true, "count", 3, "name", "x", "none", null, "map", JavaOnlyMap(), "list", com.facebook.react.bridge.JavaOnlyArray())
    val out = AttributeMapper.toAttributes(input)
    // Only the scalars survive, and the integer 3 comes back as the double 3.0. The null, map and
    // array entries are dropped.
    assertEquals(mapOf("flag" to true, "count" to 3.0, "name" to "x"), out)
  }

  @Test
  fun errorWithFlagOneCapturesNoStackTrace() {
    assertEquals(0, ErrorWithFlag("quiet", 1).stackTrace.size)
    assertTrue(ErrorWithFlag("loud", 0).stackTrace.isNotEmpty())
    assertTrue(ErrorWithFlag().stackTrace.isNotEmpty())
  }
}
