/*
 * Single-method callback that WeakCallbackList.notifyListeners invokes on each live registered
 * implementer.
 */
package so.plotline.insights.Helpers;

public interface Refreshable {
    void onRefresh();
}
