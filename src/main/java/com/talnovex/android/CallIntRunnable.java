/*
 * Passes an int to IncomingCallActivity later: type 0 restores the unread badge with the value,
 * and any other type hands it to IncomingCallActivity$onCreate$1.updateRemainingTime.
 */
package com.talnovex.android;

public final class CallIntRunnable implements Runnable {
    public final IncomingCallActivity activity;
    public final int type;
    public final int value;

    public CallIntRunnable(IncomingCallActivity activity, int value, int type) {
        this.type = type;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        // Only 0 is special; 1 and every other value go to updateRemainingTime.
        switch (this.type) {
            case 0:
                IncomingCallActivity.restoreUnreadBadge(this.activity, this.value);
                break;
            default:
                IncomingCallActivity$onCreate$1.updateRemainingTime(this.activity, this.value);
                break;
        }
    }
}
