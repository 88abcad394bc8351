/*
 * Indexes the user's feature flags by key and answers lookups through the store held by the
 * Plotline singleton. The static methods share find, which gives null when that store is missing
 * or the key is null or unknown, so an absent flag reads as null, or as false from isEnabled.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.FeatureFlagData;
import so.plotline.insights.Plotline;

/** The feature flags assigned to the user, by key. */
public class FeatureFlagStore {
    public final Map<String, FeatureFlagData> flags = new HashMap<>();

    public FeatureFlagStore(List<FeatureFlagData> list) {
        // A later flag with the same key replaces an earlier one.
        for (FeatureFlagData f : list) flags.put(f.key, f);
    }

    private static FeatureFlagData find(String key) {
        FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
        return store == null || key == null ? null : store.flags.get(key);
    }

    public static Boolean isEnabled(String key) {
        FeatureFlagData f = find(key);
        return f != null && Boolean.TRUE.equals(f.inTargetGroup);
    }

    /** The variant the user got, or null for an unknown flag. */
    public static String getFlag(String key) {
        FeatureFlagData f = find(key);
        return f == null ? null : f.variantId;
    }

    public static String getPayload(String key) {
        FeatureFlagData f = find(key);
        return f == null ? null : f.payload;
    }
}
