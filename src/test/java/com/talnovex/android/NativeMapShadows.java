package com.talnovex.android;

import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.LinkedHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** WritableNativeMap keeps its entries in C++ (JNI, reactnativejni) on device; under these shadows
 * they live in a Java map that ReadableNativeMap's own code reads back. Use all three:
 * {@code @Config(shadows = [NativeMapShadows.Writable::class, NativeMapShadows.Readable::class,
 * NativeMapShadows.Bridge::class])}. */
public final class NativeMapShadows {
  private NativeMapShadows() {}

  /** Native reads of ReadableNativeMap. */
  @Implements(ReadableNativeMap.class)
  public static class Readable {
    protected final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

    @Implementation protected String[] importKeys() { return entries.keySet().toArray(new String[0]); }
    @Implementation protected Object[] importValues() { return entries.values().toArray(); }

    @Implementation
    protected Object[] importTypes() {
      return entries.values().stream().map(v -> v == null ? ReadableType.Null
          : v instanceof Boolean ? ReadableType.Boolean
          : v instanceof String ? ReadableType.String : ReadableType.Number).toArray();
    }
  }

  /** Native writes of WritableNativeMap (numbers are doubles, as in the native map). */
  @Implements(WritableNativeMap.class)
  public static class Writable extends Readable {
    @Implementation protected void putBoolean(String key, boolean value) { entries.put(key, value); }
    @Implementation protected void putDouble(String key, double value) { entries.put(key, value); }
    @Implementation protected void putInt(String key, int value) { entries.put(key, (double) value); }
    @Implementation protected void putLong(String key, long value) { entries.put(key, (double) value); }
    @Implementation protected void putNull(String key) { entries.put(key, null); }
    @Implementation protected void putString(String key, String value) { entries.put(key, value); }
  }

  /** ReactBridge.staticInit() (run by NativeMap's static init) loads the native bridge library. */
  @Implements(ReactBridge.class)
  public static class Bridge {
    @Implementation protected static void staticInit() {}
  }
}
