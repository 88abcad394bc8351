/*
 * Converts a React Native ReadableMap into a plain HashMap of attributes, keeping only boolean,
 * number and string values. Null, map and array values are dropped, and each one logs a warning
 * under the NRMA tag. The constructor stores reactContext, but toAttributes is static and does not
 * use it.
 */
package app.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.HashMap;

public final class AttributeMapper {

    public final ReactApplicationContext reactContext;

    public AttributeMapper(ReactApplicationContext reactApplicationContext) {
        this.reactContext = reactApplicationContext;
    }

    public static HashMap toAttributes(ReadableMap readableMap) {
        HashMap map = new HashMap();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    LogInstrumentation.w("NRMA", "TODO!! Skipping NULL attribute in react-native shim recordCustomEvent ");
                    break;
                case Boolean:
                    map.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Every number arrives as a Double, so an integer 3 sent from JavaScript is
                    // stored as 3.0.
                    map.put(key, Double.valueOf(readableMap.getDouble(key)));
                    break;
                case String:
                    map.put(key, readableMap.getString(key));
                    break;
                case Map:
                    LogInstrumentation.w("NRMA", "TODO!! Skipping MAP attribute in react-native shim recordCustomEvent ");
                    break;
                case Array:
                    LogInstrumentation.w("NRMA", "TODO!! Skipping ARRAY attribute in react-native shim recordCustomEvent ");
                    break;
                default:
                    break;
            }
        }
        // An empty input, or one holding only skipped types, returns an empty map rather than
        // null.
        return map;
    }
}
