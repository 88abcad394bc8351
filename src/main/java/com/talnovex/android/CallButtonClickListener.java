/*
 * One listener class serves the incoming-call screen's buttons: each instance stores the activity
 * and a type, and onClick forwards the clicked view to the matching static handler on
 * IncomingCallActivity. Types 0 to 4 cover chat, audio route and the ongoing-call controls, 5 to 7
 * banner minimise, accept and reject, and 8 onward the ringing-state controls.
 */
package com.talnovex.android;

import android.view.View;

public final class CallButtonClickListener implements View.OnClickListener {
    public final IncomingCallActivity activity;
    public final int type;

    public CallButtonClickListener(IncomingCallActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The type is fixed per instance, so a button bound with the wrong number runs a different
        // handler with no error; 10 and any unlisted value, negatives included, end the call from
        // the ringing state.
        switch (this.type) {
            case 0:
                IncomingCallActivity.openChatDeeplink(this.activity, view);
                break;
            case 1:
                IncomingCallActivity.onAudioRouteButtonClicked(this.activity, view);
                break;
            case 2:
                IncomingCallActivity.onOngoingMuteClicked(this.activity, view);
                break;
            case 3:
                IncomingCallActivity.onOngoingEndCallClicked(this.activity, view);
                break;
            case 4:
                IncomingCallActivity.onOngoingMinimizeClicked(this.activity, view);
                break;
            case 5:
                IncomingCallActivity.onMinimizeFromBanner(this.activity, view);
                break;
            case 6:
                IncomingCallActivity.onAcceptClicked(this.activity, view);
                break;
            case 7:
                IncomingCallActivity.onRejectClicked(this.activity, view);
                break;
            case 8:
                IncomingCallActivity.onRingingAudioRouteClicked(this.activity, view);
                break;
            case 9:
                IncomingCallActivity.onRingingMuteClicked(this.activity, view);
                break;
            default:
                IncomingCallActivity.onRingingEndCallClicked(this.activity, view);
                break;
        }
    }
}
