/*
 * Handles the two buttons of an end-call confirmation dialog: the listener keeps a CallState, the
 * activity and the dialog, and onClick passes all of them with the clicked view to
 * IncomingCallActivity. Type 0 confirms ending the call; every other type keeps it.
 */
package com.talnovex.android;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class CallStateClickListener implements View.OnClickListener {
    public final IncomingCallActivity activity;
    public final AlertDialog dialog;
    public final CallState state;
    public final int type;

    public CallStateClickListener(CallState state, IncomingCallActivity activity, AlertDialog dialog, int type) {
        this.type = type;
        this.state = state;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                IncomingCallActivity.onEndCallConfirmed(this.state, this.activity, this.dialog, view);
                break;
            default:
                IncomingCallActivity.onEndCallKeepClicked(this.state, this.activity, this.dialog, view);
                break;
        }
    }
}
