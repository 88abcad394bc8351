/*
 * Lazily created singleton that broadcasts onRefresh to registered Refreshable objects. They are
 * held through weak references, so registering does not keep them alive. Cleared references are
 * skipped but never removed from the list.
 */
package so.plotline.insights.Helpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WeakCallbackList {
    public static WeakCallbackList instance;
    public List<WeakReference<Refreshable>> listeners;

    public WeakCallbackList() {
        listeners = new ArrayList<>();
    }

    public static WeakCallbackList getInstance() {
        if (instance == null) {
            instance = new WeakCallbackList();
        }
        return instance;
    }

    public void notifyListeners() {
        try {
            for (WeakReference<Refreshable> weakReference : listeners) {
                Refreshable listener = weakReference.get();
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void addListener(WeakReference<Refreshable> listener) {
        listeners.add(listener);
    }
}
