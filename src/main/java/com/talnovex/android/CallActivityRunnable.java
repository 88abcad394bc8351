/*
 * Wraps one of eight IncomingCallActivity steps as a Runnable so it can be posted to a thread or
 * handler; the type fixed at construction selects the step, and run passes only the stored
 * activity to it.
 */
package com.talnovex.android;

public final class CallActivityRunnable implements Runnable {
    public final IncomingCallActivity activity;
    public final int type;

    public CallActivityRunnable(IncomingCallActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Types 0 through 6 each map to one step; 7 and every other value, including negatives,
        // fall through to closing the screen only if it is still ringing.
        switch (this.type) {
            case 0:
                IncomingCallActivity.showOngoingUiOnResume(this.activity);
                break;
            case 1:
                IncomingCallActivity.rejectAfterPermissionDenied(this.activity);
                break;
            case 2:
                IncomingCallActivity.repositionMuteTooltip(this.activity);
                break;
            case 3:
                IncomingCallActivity.showEndCallDialogFromIntent(this.activity);
                break;
            case 4:
                IncomingCallActivity.finishAfterAccept(this.activity);
                break;
            case 5:
                IncomingCallActivity.openRejectAppOnUi(this.activity);
                break;
            case 6:
                IncomingCallActivity.Companion.closeInstanceOnUi(this.activity);
                break;
            default:
                IncomingCallActivity.Companion.closeIfRingingOnUi(this.activity);
                break;
        }
    }
}
