/*
 * Keeps one callback per reward id in a process-wide registry, and invokeCallback reports success
 * to it while the registered target is still reachable. Targets are held through WeakReference so
 * the registry does not keep them alive, but the callback itself is held strongly.
 */
package so.plotline.insights.Helpers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RewardCallbackRegistry {

    public static RewardCallbackRegistry instance = new RewardCallbackRegistry();
    public Map<String, CallbackEntry> callbacks;

    public RewardCallbackRegistry() {
        callbacks = new HashMap<>();
    }

    public static RewardCallbackRegistry getInstance() {
        return instance;
    }

    /**
     * Registering an id that already exists replaces the earlier entry.
     */
    public void registerCallback(String rewardId, Object target, RewardCallback callback) {
        callbacks.put(rewardId, new CallbackEntry(target, callback));
    }

    public void invokeCallback(String rewardId) {
        if (rewardId != null) {
            CallbackEntry entry = callbacks.get(rewardId);
            // A missing entry and a collected target both end here, and the id is dropped so the
            // dead entry does not linger.
            if (entry == null || entry.getTarget().get() == null) {
                DebugHelper.log("No callback registered or callback target has been garbage collected for rewardId " + rewardId);
                callbacks.remove(rewardId);
            } else {
                RewardCallback callback = entry.getCallback();
                // Only success is ever reported, and the entry stays registered, so a second call
                // with the same id fires again.
                callback.onResult(true);
            }
        }
    }

    public interface RewardCallback {
        void onResult(boolean status);
    }

    public static class CallbackEntry {
        public RewardCallback callback;
        public WeakReference<Object> target;

        public CallbackEntry(Object target, RewardCallback callback) {
            this.target = new WeakReference<>(target);
            this.callback = callback;
        }

        public RewardCallback getCallback() {
            return callback;
        }

        public WeakReference<Object> getTarget() {
            return target;
        }
    }
}
