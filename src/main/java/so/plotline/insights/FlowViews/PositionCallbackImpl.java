/*
 * Default view-position callback that looks for elements among native views first. It then tries
 * Compose coordinates recorded for the current page, and finally a WebView when the web bridge is
 * active on that page. areViewsPresent keeps the visible search objects and, with an active
 * bridge, hands them to PresenceSearchListener to merge with WebView results. getViewPosition
 * reports the bounds of a found view, a settled Compose coordinate, or a WebView rect via
 * PositionSearchListener, and null when none applies. getAllElements appends on-screen Compose
 * elements of the current page to the native positions.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.graphics.RectF;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineWebBridge;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineGlobals;
import so.plotline.insights.Tasks.ViewTasks;

public class PositionCallbackImpl implements PlotlineViewPositionCallback {
    private final PlotlineInternal owner;

    public PositionCallbackImpl(PlotlineInternal owner) {
        this.owner = owner;
    }

    @Override
    public void areViewsPresent(Activity activity, List<ElementSearchObject> obj, PlotlineViewsPresenceListener listener) {
        List<ElementSearchObject> foundObjects = new ArrayList<>();
        // An empty search list is answered at once with an empty result, and the WebView is not
        // queried.
        if (obj.size() == 0) {
            listener.onViewsPresent(foundObjects);
            return;
        }

        // Each object is tested on its own, and matches are kept in input order.
        for (ElementSearchObject o : obj) {
            if (isElementVisible(activity, o.clientFragmentId, o.clientElementId, o.marginFilter, o.clientElementSelector)) {
                foundObjects.add(o);
            }
        }

        // Check in WebView if available
        if (PlotlineWebBridge.isActiveOnCurrentPage()) {
            DebugHelper.log("Checking for elements in WebView");
            // The whole input list is sent, not only unmatched objects; the listener is called
            // later by PresenceSearchListener rather than here.
            PlotlineWebBridge.requestViewsPresent(obj, new PresenceSearchListener(this, foundObjects, listener));
        } else {
            listener.onViewsPresent(foundObjects);
        }
    }

    @Override
    public View getView(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector selector) {
        return PlotlineGlobals.findView(activity, clientFragmentId, clientElementId, selector);
    }

    @Override
    public void getViewPosition(Activity activity, String clientFragId, String clientElementId, ClientElementSelector selector, PlotlineViewPositionCompleteListener listener) {
        View view = PlotlineGlobals.findView(activity, clientFragId, clientElementId, selector);
        if (view == null) {
            // Check compose coordinates
            if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
                ComposeCoordinate coordinate = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
                if (coordinate != null && coordinate.lastUpdated < System.currentTimeMillis() - 500 && BackgroundUtils.matchesFragmentId(clientFragId, coordinate.fragmentId)) {
                    // A Compose coordinate holds a single rect, so it serves as both the bounds
                    // and the marginal bounds.
                    ViewPosition pos = new ViewPosition(coordinate.rect, coordinate.rect);
                    listener.onViewReady(pos);
                    return;
                }
            }

            // Fetch info from webview
            if (PlotlineWebBridge.isActiveOnCurrentPage()) {
                DebugHelper.log("Search all elements in WebView");
                PlotlineWebBridge.requestViewPosition(clientFragId, clientElementId, new PositionSearchListener(this, listener));
            } else {
                listener.onViewReady(null);
            }

            return;
        }

        // The check is queued on the view's message queue, so the listener is called
        // asynchronously rather than before this method returns.
        view.post(() -> reportAccessibleViewPosition(view, listener));
    }

    /**
     * Reports bounds only if the view's accessibility node says it is visible to the user; if
     * building that node throws, the view counts as hidden and the listener gets null.
     */
    public static void reportAccessibleViewPosition(View view, PlotlineViewPositionCompleteListener listener) {
        boolean isVisible = false;
        try {
            // Call onInitializeAccessibilityNodeInfo
            AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain();
            view.onInitializeAccessibilityNodeInfo(nodeInfo);
            isVisible = nodeInfo.isVisibleToUser();
            // Return the node info to the pool
            nodeInfo.recycle();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        if (isVisible) {
            RectF bounds = DimensUtils.getBounds(view);
            RectF marginalBounds = DimensUtils.getScreenRect(view);
            ViewPosition pos = new ViewPosition(bounds, marginalBounds);
            listener.onViewReady(pos);
        } else {
            listener.onViewReady(null);
        }
    }

    @Override
    public void getAllElements(Activity activity, final PlotlineScreenshotPositionsCompleteListener callback) {
        // Native positions are gathered first; the lambda then appends Compose elements to that
        // same array before calling back.
        ViewTasks.getAllElementPositions(activity, positions -> collectComposePositions(activity, callback, positions));
    }

    public static void collectComposePositions(Activity activity, PlotlineScreenshotPositionsCompleteListener callback, JSONArray knownPositions) {
        // Compose coordinates
        try {
            Map<Pair<String, String>, ComposeCoordinate> coordinates = Plotline.getInstance().getComposeCoordinates();
            for (Pair<String, String> key : coordinates.keySet()) {
                ComposeCoordinate coordinate = coordinates.get(key);
                // Only coordinates for the current page that lie within the screen, checked with
                // no margin filter, are added; positions are truncated to ints, so a left of 12.7
                // gives x 12.
                if (coordinate != null && key.first.equals(Plotline.getInstance().getCurrentPage())
                        && DimensUtils.isWithinScreen(activity, coordinate.rect, null)) {
                    JSONObject elemObj = new JSONObject();
                    elemObj.put("clientElementId", key.second);
                    elemObj.put("clientFragmentId", coordinate.fragmentId);
                    elemObj.put("isWidget", Plotline.getInstance().getComposeWidgets().contains(key.second));
                    JSONObject elemPosition = new JSONObject();
                    elemPosition.put("x", (int) coordinate.rect.left);
                    elemPosition.put("y", (int) coordinate.rect.top);
                    elemPosition.put("width", (int) coordinate.rect.width());
                    elemPosition.put("height", (int) coordinate.rect.height());
                    elemObj.put("position", elemPosition);
                    DebugHelper.log("Adding position for " + elemObj);
                    knownPositions.put(elemObj);
                }
            }
        } catch (Exception e) {
            // A failure partway through is logged, and the positions gathered so far are still
            // reported below.
            DebugHelper.logException(e);
        }

        callback.onPositionsReady(knownPositions);
    }

    /**
     * A native view counts only with non-zero width and height, accessibility visibility when that
     * check is enabled, and a fit within the screen under the margin filter when one is given.
     * Without a native view, a Compose coordinate qualifies under the same 500 ms age and fragment
     * rules as getViewPosition, and must also fit the screen. An exception yields false.
     */
    public boolean isElementVisible(Activity activity, String clientFragId, String clientElementId, JSONArray marginFilter, ClientElementSelector selector) {
        View view = PlotlineGlobals.findView(activity, clientFragId, clientElementId, selector);
        if (view == null) {
            // Check compose coordinates
            if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId))) {
                ComposeCoordinate coordinate = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
                if (coordinate.lastUpdated < System.currentTimeMillis() - 500 &&
                        DimensUtils.isWithinScreen(activity, coordinate.rect, marginFilter) && BackgroundUtils.matchesFragmentId(clientFragId, coordinate.fragmentId)) {
                    return true;
                }
            }
            return false;
        }

        try {
            // Starts as true so that, with the accessibility check switched off, only size and the
            // margin filter decide.
            boolean isVisibleToUser = true;

            if (Plotline.getInstance().getShouldCheckAccessibilityNodeInfo()) {
                AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain();
                view.onInitializeAccessibilityNodeInfo(nodeInfo);
                isVisibleToUser = nodeInfo.isVisibleToUser();
                // Return the node info to the pool
                nodeInfo.recycle();
            }
            DebugHelper.log("Element Visibility for elementID " + clientElementId + " is " + isVisibleToUser);

            if (isVisibleToUser && marginFilter != null) {
                RectF bounds = DimensUtils.getBounds(view);
                RectF marginalBounds = DimensUtils.getScreenRect(view);
                ViewPosition pos = new ViewPosition(bounds, marginalBounds);
                // The view's rect at zero offset is tested against the margin filter, so a view
                // reported visible can still fail here when it extends past the allowed area.
                boolean screenFit = DimensUtils.isWithinScreen(activity, pos.getOffsetRect(0, 0), marginFilter);
                if (!screenFit) {
                    DebugHelper.log("Element going out of screen with elementID " + clientElementId);
                    return false;
                }
            }

            return view.getWidth() != 0 && view.getHeight() != 0 && isVisibleToUser;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        return false;
    }
}
