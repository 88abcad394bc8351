package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

import so.plotline.insights.Models.ClientElementSelector;

/**
 * Finds the page elements that steps are anchored to. PositionCallbackImpl is the default; an app
 * with its own view system sets another through PlotlineInternal.setPositionCallback.
 */
public interface PlotlineViewPositionCallback {
    void areViewsPresent(Activity activity, List<ElementSearchObject> objects, PlotlineViewsPresenceListener listener);

    View getView(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector selector);

    void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector selector, PlotlineViewPositionCompleteListener listener);

    void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener callback);
}
