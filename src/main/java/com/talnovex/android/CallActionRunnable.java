/*
 * Carries an activity and two ints to a later run, where type 0 adds to the activity's unread chat
 * count and any other type sets that count on the UI; both static methods receive the same three
 * values in the same order.
 */
package com.talnovex.android;

public final class CallActionRunnable implements Runnable {
    public final IncomingCallActivity activity;
    public final int firstArg;
    public final int secondArg;
    public final int type;

    public CallActionRunnable(IncomingCallActivity activity, int firstArg, int secondArg, int type) {
        this.type = type;
        this.activity = activity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                IncomingCallActivity.incrementUnreadChatCount(this.activity, this.firstArg, this.secondArg);
                break;
            default:
                IncomingCallActivity.setUnreadChatCountOnUi(this.activity, this.firstArg, this.secondArg);
                break;
        }
    }
}
