/*
 * React Native event named onGestureHandlerEvent, recycled through a shared pool of up to seven
 * instances. onDispose drops the payload and returns the event to the pool, so code reusing an
 * instance has to set coalescingKey and eventData again.
 */
package app.ui;

import androidx.core.util.Pools;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

public final class GestureEvent extends Event {

  /**
   * A SynchronizedPool locks acquire and release, so instances can be returned from a different
   * thread than the one that took them.
   */
  public static final Pools.SynchronizedPool pool = new Pools.SynchronizedPool<>(7);

  public short coalescingKey;
  public WritableMap eventData;

  @Override
  public final short getCoalescingKey() {
    return coalescingKey;
  }

  @Override
  public final WritableMap getEventData() {
    return eventData;
  }

  @Override
  public final String getEventName() {
    return "onGestureHandlerEvent";
  }

  @Override
  public final void onDispose() {
    eventData = null;
    pool.release(this);
  }

  @Override
  public final boolean canCoalesce() {
    // Always coalescable, so React Native may merge pending events that share a view, name and
    // coalescing key.
    return true;
  }

}
