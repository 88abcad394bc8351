/*
 * Runs one of several UI actions chosen by classId, each applying the boolean flag to the object
 * held in target after casting it to the type that case expects. The two constructors differ only
 * in argument order and set the same three fields. A classId paired with the wrong kind of target
 * fails with a ClassCastException when run is called, not at construction. Ids outside 0 to 9 fall
 * to the default branch, which treats target as an EditText.
 */
package app.ui2;

import android.view.View;
import android.widget.EditText;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.video.internal.audio.AudioStream;
import androidx.camera.video.internal.audio.AudioStreamImpl;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

import com.facebook.react.devsupport.DebugOverlayController;
import com.facebook.react.modules.core.JavaTimerManager;
import com.talnovex.android.IncomingCallActivity;
import com.swmansion.reanimated.keyboard.WindowsInsetsManager;

import in.juspay.hypersdk.analytics.LogManager;

public final class ActionRunnable implements java.lang.Runnable {
    public final int classId;
    public final Object target;
    public final boolean flag;

    public ActionRunnable(Object obj, boolean flag, int i) {
        this.classId = i;
        this.target = obj;
        this.flag = flag;
    }

    public ActionRunnable(boolean flag, Object obj, int i) {
        this.classId = i;
        this.flag = flag;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (classId) {
            case 0:
                AppearanceHandler appearanceHandler = (AppearanceHandler) this.target;
                boolean appeared = this.flag;
                // A true flag reports the appeared event with progress 1.0; false reports the
                // about-to-appear event with progress 0.0.
                if (appeared) {
                    appearanceHandler.notifyEvent(AppearanceEvent.DID_APPEAR, appearanceHandler);
                    appearanceHandler.notifyProgress(1.0f, false);
                    return;
                } else {
                    appearanceHandler.notifyEvent(AppearanceEvent.WILL_APPEAR, appearanceHandler);
                    appearanceHandler.notifyProgress(0.0f, false);
                    return;
                }
            case 1:
                WindowInsetsControllerCompat windowInsetsControllerCompat = (WindowInsetsControllerCompat) this.target;
                boolean hide = this.flag;
                // A true flag hides the status bars and false shows them; other inset types are
                // left alone.
                if (hide) {
                    windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.statusBars());
                    return;
                } else {
                    windowInsetsControllerCompat.show(WindowInsetsCompat.Type.statusBars());
                    return;
                }
            // Cases 2 to 6, 8 and 9 pass target and flag unchanged to a static method on the
            // target's own class.
            case 2:
                Camera2CameraControl.e((Camera2CameraControl) this.target, this.flag);
                return;
            case 3:
                AudioStreamImpl.a((AudioStream.AudioStreamCallback) this.target, this.flag);
                return;
            case 4:
                AudioRendererEventListener.EventDispatcher.a((AudioRendererEventListener.EventDispatcher) this.target, this.flag);
                return;
            case 5:
                DebugOverlayController.a(this.flag, (DebugOverlayController) this.target);
                return;
            case 6:
                JavaTimerManager.c((JavaTimerManager) this.target, this.flag);
                return;
            case 7:
                ((IncomingCallActivity.Companion) null).applyMuteOnUi((IncomingCallActivity) this.target, this.flag);
                return;
            case 8:
                WindowsInsetsManager.c((WindowsInsetsManager) this.target, this.flag);
                return;
            case 9:
                LogManager.c((LogManager) this.target, this.flag);
                return;
            default:
                View view = (EditText) this.target;
                // Only a false flag clears focus; a true flag leaves the EditText's focus as it
                // is.
                if (!this.flag) {
                    view.clearFocus();
                    return;
                }
                return;
        }
    }
}
