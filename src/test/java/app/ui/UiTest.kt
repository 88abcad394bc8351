/*
 * Checks GestureEvent's disposal and pooling, and the PointerEventsMap lookup table.
 */
package app.ui

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.PointerEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTest {
  @Test
  fun disposedGestureEventIsClearedAndPooled() {
    val event = GestureEvent()
    event.eventData = JavaOnlyMap.of("state", 4)
    // onDispose clears eventData and returns the event to the pool, so the next acquire() gives
    // back this same instance, still named onGestureHandlerEvent.
    event.onDispose()
    assertNull(event.eventData)
    assertSame(event, GestureEvent.pool.acquire())
    assertEquals("onGestureHandlerEvent", event.eventName)
  }

  @Test
  fun pointerEventsMapNumbersEachConstant() {
    val map = PointerEventsMap.`$SwitchMap$com$facebook$react$uimanager$PointerEvents`
    // The array is indexed by enum ordinal: BOX_ONLY, BOX_NONE, NONE and AUTO must give 1, 2, 3
    // and 4 in that order.
    assertEquals(listOf(1, 2, 3, 4), listOf(PointerEvents.BOX_ONLY, PointerEvents.BOX_NONE, PointerEvents.NONE, PointerEvents.AUTO).map { map[it.ordinal] })
  }
}
