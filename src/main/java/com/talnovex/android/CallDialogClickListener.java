/*
 * Routes clicks inside call dialogs to IncomingCallActivity: each instance holds a dialog, the
 * activity and a type, and onClick passes all three plus the view to the chosen static handler, so
 * the handler can act on the dialog the click came from. The types cover the microphone prompt,
 * the cancel-call confirmation and the audio route picker.
 */
package com.talnovex.android;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class CallDialogClickListener implements View.OnClickListener {
    public final IncomingCallActivity activity;
    public final AlertDialog dialog;
    public final int type;

    public CallDialogClickListener(AlertDialog dialog, IncomingCallActivity activity, int type) {
        this.type = type;
        this.dialog = dialog;
        this.activity = activity;
    }

    /**
     * Gives the same result as the other constructor; only the parameter order differs, and the
     * type is still passed explicitly.
     */
    public CallDialogClickListener(IncomingCallActivity activity, AlertDialog dialog, int type) {
        this.type = type;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Types 7 and above, and negatives, select the loudspeaker route.
        switch (this.type) {
            case 0:
                IncomingCallActivity.onMicContinueClicked(this.dialog, this.activity, view);
                break;
            case 1:
                IncomingCallActivity.onMicNotNowClicked(this.dialog, this.activity, view);
                break;
            case 2:
                IncomingCallActivity.onMicDialogClosed(this.dialog, this.activity, view);
                break;
            case 3:
                IncomingCallActivity.onKeepRingingClicked(this.dialog, this.activity, view);
                break;
            case 4:
                IncomingCallActivity.onConfirmCancelCall(this.dialog, this.activity, view);
                break;
            case 5:
                IncomingCallActivity.onBluetoothRouteSelected(this.dialog, this.activity, view);
                break;
            case 6:
                IncomingCallActivity.onHandsetRouteSelected(this.dialog, this.activity, view);
                break;
            default:
                IncomingCallActivity.onLoudspeakerRouteSelected(this.dialog, this.activity, view);
                break;
        }
    }
}
