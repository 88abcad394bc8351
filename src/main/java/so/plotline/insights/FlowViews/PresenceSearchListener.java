/*
 * Finishes a presence search started by areViewsPresent: the WebView's matches are appended to the
 * natively found list, and the combined list goes to the presence listener once. The rect and
 * all-elements callbacks do nothing.
 */
package so.plotline.insights.FlowViews;

import android.graphics.RectF;

import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineWebBridge;

public class PresenceSearchListener implements PlotlineWebBridge.ElementCallback {
    private final PositionCallbackImpl owner;
    private final List<ElementSearchObject> found;
    private final PlotlineViewsPresenceListener listener;

    public PresenceSearchListener(PositionCallbackImpl owner, List<ElementSearchObject> obj, PlotlineViewsPresenceListener listener) {
        this.owner = owner;
        this.found = obj;
        this.listener = listener;
    }

    @Override
    public void onViewsPresent(List<ElementSearchObject> responseList) {
        DebugHelper.log("Found elements in Webview:" + responseList.size());
        // The list given at construction is changed in place, so the caller's list also gains the
        // WebView matches.
        found.addAll(responseList);
        listener.onViewsPresent(found);
    }

    @Override
    public void onRectReceived(RectF rect) {

    }

    @Override
    public void onAllElements(JSONArray positions) {

    }
}
