/*
 * Keeps one lazily created shared instance holding two replaceable callbacks, one that locates
 * views and one that captures the screen as a bitmap. The default capture takes the activity's
 * root view, or the window of a showing dialog fragment found under the NATIVE framework. It uses
 * PixelCopy on Android O and later and the view drawing cache before that. Static setters swap
 * either callback on the shared instance, and findNativeDialogFragment walks the current fragments
 * depth-first to choose the dialog to capture.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class PlotlineInternal {
    public static PlotlineInternal instance;
    public PlotlineViewPositionCallback positionCallback;
    public PlotlineScreenshotCallback screenshotCallback;

    public PlotlineInternal() {
        positionCallback = new PositionCallbackImpl(this);
        screenshotCallback = new PlotlineScreenshotCallback() {
            @Override
            public void onScreenshot(Activity targetActivity, PlotlineScreenshotBitmapCallback callback) {
                // The dialog lookup runs on every API level but is used only on the PixelCopy
                // path, so older versions always capture the activity's root view.
                DialogFragment nativeDialogFrag = PlotlineInternal.findNativeDialogFragment();
                View view = targetActivity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Window toUseWindow = targetActivity.getWindow();
                    // The dialog's window replaces the activity's only when the fragment has a
                    // dialog with a window and that dialog is showing; otherwise the activity
                    // window and its content root view are used.
                    if (nativeDialogFrag != null && nativeDialogFrag.getDialog() != null && nativeDialogFrag.getDialog().getWindow() != null) {
                        if (BackgroundUtils.isDialogShowing(nativeDialogFrag)) {
                            toUseWindow = nativeDialogFrag.getDialog().getWindow();
                            view = toUseWindow.getDecorView();
                        }
                    }
                    // The bitmap takes the view's size and the source rect is the view's bounds in
                    // its window, so a 1080x2200 view at (0, 0) copies Rect(0, 0, 1080, 2200).
                    final Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    int[] locationOfViewInWindow = new int[2];
                    view.getLocationInWindow(locationOfViewInWindow);
                    try {
                        PixelCopy.request(toUseWindow, new Rect(locationOfViewInWindow[0], locationOfViewInWindow[1], locationOfViewInWindow[0] + view.getWidth(),
                                        locationOfViewInWindow[1] + view.getHeight()), b,
                                new PixelCopy.OnPixelCopyFinishedListener() {
                                    @Override
                                    public void onPixelCopyFinished(int copyResult) {
                                        // The result arrives on the main looper; only SUCCESS
                                        // delivers the bitmap, and any other code delivers null,
                                        // so callers must handle a missing screenshot.
                                        if (copyResult == PixelCopy.SUCCESS) {
                                            callback.onBitmap(b);
                                        } else {
                                            callback.onBitmap(null);
                                        }
                                    }
                                },
                                new Handler(Looper.getMainLooper()));
                    } catch (Exception e) {
                        // Copy failed, report null as for a failed copy result
                        DebugHelper.logException(e);
                        callback.onBitmap(null);
                    }
                } else {
                    // The drawing cache is enabled just for this copy and disabled right after;
                    // here the callback runs synchronously on the calling thread, unlike the
                    // PixelCopy path.
                    view.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                    view.setDrawingCacheEnabled(false);
                    callback.onBitmap(bitmap);
                }
            }
        };
    }

    /**
     * Returns the navigation bar height in dp, not pixels: the pixel size is divided by density
     * and truncated, so 126 px at density 2.625 gives 48. Returns 0 when the platform resource is
     * not found.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = (int)(resources.getDimensionPixelSize(resourceId) / resources.getDisplayMetrics().density);
        }
        return height;
    }

    public static PlotlineInternal getInstance() {
        if (instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }

    public static void setPositionCallback(PlotlineViewPositionCallback detectionCallback) {
        getInstance().assignPositionCallback(detectionCallback);
    }

    public static void setScreenshotCallback(PlotlineScreenshotCallback screenCallback) {
        getInstance().assignScreenshotCallback(screenCallback);
    }

    public PlotlineScreenshotCallback getScreenshotCallback() {
        return screenshotCallback;
    }

    public PlotlineViewPositionCallback getPositionCallback() {
        return positionCallback;
    }

    /**
     * Depth-first search that returns the fragment itself if it is a DialogFragment, before
     * looking at its children; an invisible or viewless fragment ends the search of that branch.
     */
    public static DialogFragment findDialogFragment(Fragment fragment) {
        if (fragment == null || !fragment.isVisible()) {
            return null;
        }

        if (fragment.getView() == null) {
            return null;
        }

        if (fragment instanceof DialogFragment) {
            return (DialogFragment) fragment;
        }

        if (fragment.getChildFragmentManager() == null) {
            return null;
        }

        List<Fragment> children = fragment.getChildFragmentManager().getFragments();
        for (Fragment child : children) {
            DialogFragment dialog = findDialogFragment(child);
            if (dialog != null) {
                return dialog;
            }
        }
        return null;
    }

    public static DialogFragment findNativeDialogFragment() {
        try {
            // Dialog detection runs only for the NATIVE framework and returns null for any other
            // or a null framework; an exception during the walk is logged and also yields null.
            if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("NATIVE")) {
                List<Fragment> fragmentList = Plotline.getInstance().getCurrentFragments();

                for (Fragment frag : fragmentList) {
                    DialogFragment df = findDialogFragment(frag);
                    // A dialog is accepted only if its view is a ViewGroup; otherwise the search
                    // moves on to the next top-level fragment.
                    if (df != null && df.getView() instanceof ViewGroup) {
                        return df;
                    }
                }
            }

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * Replaces the callback for later lookups through getPositionCallback; a null argument makes
     * that getter return null.
     */
    public void assignPositionCallback(PlotlineViewPositionCallback callback) {
        positionCallback = callback;
    }

    public void assignScreenshotCallback(PlotlineScreenshotCallback callback) {
        screenshotCallback = callback;
    }
}
