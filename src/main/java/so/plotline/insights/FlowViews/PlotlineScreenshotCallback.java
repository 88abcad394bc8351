package so.plotline.insights.FlowViews;

import android.app.Activity;

/** Takes a screenshot of an activity. */
public interface PlotlineScreenshotCallback {
    void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback callback);
}
