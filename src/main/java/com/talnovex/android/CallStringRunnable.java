/*
 * Defers one of two string-based UI steps on IncomingCallActivity: moving to the ongoing-call view
 * with the given text, or applying the audio route named by the text.
 */
package com.talnovex.android;

public final class CallStringRunnable implements Runnable {
    public final IncomingCallActivity activity;
    public final String text;
    public final int type;

    /**
     * The argument order picks the type: activity first gives type 0 (ongoing transition), text
     * first gives type 1 (audio route).
     */
    public CallStringRunnable(IncomingCallActivity activity, String text) {
        this.type = 0;
        this.activity = activity;
        this.text = text;
    }

    public CallStringRunnable(String text, IncomingCallActivity activity) {
        this.type = 1;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                IncomingCallActivity incomingCallActivity = this.activity;
                String text = this.text;
                IncomingCallActivity.Companion.transitionToOngoingOnUi(incomingCallActivity, text);
                break;
            default:
                String str = this.text;
                IncomingCallActivity.Companion.applyAudioRouteOnUi(this.activity, str);
                break;
        }
    }
}
