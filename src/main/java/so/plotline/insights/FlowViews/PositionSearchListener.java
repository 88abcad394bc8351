/*
 * Receives one element rect from the WebView bridge for getViewPosition and moves it into screen
 * coordinates before passing it to the position listener; the presence and all-elements callbacks
 * do nothing.
 */
package so.plotline.insights.FlowViews;

import android.graphics.RectF;

import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Helpers.PlotlineWebBridge;
import so.plotline.insights.Models.ViewPosition;

public class PositionSearchListener implements PlotlineWebBridge.ElementCallback {
    private final PositionCallbackImpl owner;
    private final PlotlineViewPositionCompleteListener listener;

    public PositionSearchListener(PositionCallbackImpl owner, PlotlineViewPositionCompleteListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onViewsPresent(List<ElementSearchObject> foundElements) {

    }

    @Override
    public void onRectReceived(RectF rect) {
        // A null rect is passed on as null without any shift.
        if (rect == null) {
            listener.onViewReady(null);
            return;
        }
        // For a rect at (10, 20) inside a WebView whose screen rect starts at (0, 300), the
        // shifted rect starts at (10, 320).
        RectF webViewBounds = DimensUtils.getScreenRect(PlotlineWebBridge.getInstance().webView);
        // Shift the WebView-relative rect by the WebView's own position
        RectF shifted = new RectF(rect.left + webViewBounds.left, rect.top + webViewBounds.top,
                rect.right + webViewBounds.left, rect.bottom + webViewBounds.top);

        ViewPosition position = new ViewPosition(shifted, shifted);
        listener.onViewReady(position);
    }

    @Override
    public void onAllElements(JSONArray positions) {

    }
}
