/*
 * Wraps one deferred call as a Runnable. The constructor captures a mode, a target object and an
 * int value, and run() uses the mode to pick which action applies the value to the target. Most
 * modes hand the target and value to a static helper on the target's class. Mode 1 sets navigation
 * bar icon appearance from the brightness of a colour, mode 3 works on a side sheet behavior's
 * view, and any unlisted mode updates the current activity's soft input mode. The target must have
 * the type its mode casts to, or run() throws ClassCastException.
 */
package app.callbacks;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.camera.video.internal.audio.BufferedAudioStream;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.react.views.debuggingoverlay.DebuggingOverlay;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.mrousavy.camera.frameprocessors.VisionCameraProxy;

import java.lang.ref.WeakReference;

import so.plotline.insights.PlotlineWidget;

public final class DeferredAction implements Runnable {
    /**
     * Selects the branch in run(): 0 to 8 are listed cases, and every other value, including
     * negatives, runs the soft input branch.
     */
    public final int mode;
    /**
     * Its type depends on mode, for example a Window for mode 1 or a SideSheetBehavior for mode 3.
     */
    public final Object target;
    /**
     * A colour for mode 1, the wanted soft input mode for the default branch, and for the other
     * modes whatever the helper takes.
     */
    public final int value;

    @Override
    public final void run() {
        switch(mode) {
            case 0:
                PlotlineWidget.f((PlotlineWidget)target, value);
                return;
            case 1: {
                Window window = (Window)target;
                WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
                // Dark navigation bar icons when the colour is bright
                double red = Color.red(value) * 0.299;
                double redGreen = Color.green(value) * 0.587 + red;
                // The weights 0.299, 0.587 and 0.114 give perceived brightness from 0 to 255. For
                // white, 76.245 + 149.685 + 29.07 = 255, so 1 - 1 = 0 < 0.5 and light-bar
                // appearance is turned on. For pure red the sum is 76.245, 1 - 0.299 = 0.701, and
                // it is turned off.
                controller.setAppearanceLightNavigationBars(1 - (Color.blue(value) * 0.114 + redGreen) / 255 < 0.5);
                break;
            }
            case 2:
                DebuggingOverlay.a((DebuggingOverlay)target, value);
                break;
            case 3: {
                SideSheetBehavior behavior = (SideSheetBehavior)target;
                // A null view from behavior.p skips the call instead of passing null to h.
                View view = (View) behavior.p.get();
                if (view != null) {
                    behavior.h(view, value, false);
                }
                break;
            }
            case 4:
                BufferedAudioStream.d((BufferedAudioStream)target, value);
                break;
            case 5:
                ResourcesCompat.FontCallback.b((ResourcesCompat.FontCallback)target, value);
                break;
            case 6:
                ReactInstanceManager.e(value, (ReactRoot)target);
                break;
            case 7:
                ReactHostImpl.n((WeakReference)target, value);
                break;
            case 8:
                ((VisionCameraProxy)target).a(value).setFrameProcessor$react_native_vision_camera_release(null);
                break;
            default: {
                ReactContext ctx = ((m6.c_2)target).a;
                Activity activity = ctx.getCurrentActivity();
                Window window;
                WindowManager.LayoutParams attributes;
                int softInputMode;
                // Because of short-circuiting, a missing activity, window or attributes object
                // reads as soft input mode 0.
                if (activity != null && (window = activity.getWindow()) != null
                        && (attributes = window.getAttributes()) != null) {
                    softInputMode = attributes.softInputMode;
                } else {
                    softInputMode = 0;
                }
                // The mode is written only when it differs, which avoids a redundant window
                // update. The activity is fetched again and null-checked because the second lookup
                // can also return null.
                if (softInputMode != value) {
                    Activity currentActivity = ctx.getCurrentActivity();
                    if (currentActivity != null) {
                        Window currentWindow = currentActivity.getWindow();
                        if (currentWindow != null) {
                            currentWindow.setSoftInputMode(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixes mode 6, which casts target to ReactRoot and passes it to ReactInstanceManager.e with
     * the value.
     */
    public DeferredAction(int value, ReactRoot target) {
        this.mode = 6;
        this.value = value;
        this.target = target;
    }

    /**
     * Note the argument order here: target, value, then mode.
     */
    public DeferredAction(Object target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }
}
