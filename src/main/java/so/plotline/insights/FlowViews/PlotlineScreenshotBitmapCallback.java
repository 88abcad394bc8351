package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

/** Receives a screenshot, or null when none could be taken. */
public interface PlotlineScreenshotBitmapCallback {
    void onBitmap(Bitmap bitmap);
}
