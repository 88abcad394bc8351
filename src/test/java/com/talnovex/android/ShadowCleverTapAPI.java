package com.talnovex.android;

import android.os.Bundle;
import com.clevertap.android.sdk.CleverTapAPI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the events pushed to CleverTap (whose servers can't be reached here); the rest of
 * CleverTapAPI runs as is. Use with {@code @Config(shadows = [ShadowCleverTapAPI::class],
 * instrumentedPackages = ["com.clevertap.android.sdk"])}. */
@Implements(CleverTapAPI.class)
public class ShadowCleverTapAPI {
  public static final List<Map.Entry<String, Map<String, Object>>> events = new ArrayList<>();
  public static final List<Bundle> clickedPushes = new ArrayList<>();

  @Implementation
  protected void pushEvent(String eventName, Map<String, Object> eventActions) {
    events.add(Map.entry(eventName, eventActions));
  }

  @Implementation
  protected void pushNotificationClickedEvent(Bundle extras) {
    clickedPushes.add(extras);
  }
}
