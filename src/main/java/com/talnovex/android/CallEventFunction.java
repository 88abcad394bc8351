/*
 * Adapts IncomingCallActivity's reject, accept and permission-reject result handlers to
 * callbacks.StatusCallback; invoke unpacks the three untyped arguments and returns whatever the
 * chosen handler returns.
 */
package com.talnovex.android;

public final class CallEventFunction implements callbacks.StatusCallback {
    public final IncomingCallActivity activity;
    public final int type;

    public CallEventFunction(IncomingCallActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.type) {
            case 0:
                // A null first argument throws NullPointerException on unboxing and arguments of
                // other types throw ClassCastException; the Integer is passed on boxed, so it may
                // be null.
                return IncomingCallActivity.onRejectApiResult(this.activity, ((Boolean) obj).booleanValue(), (String) obj2, (Integer) obj3);
            case 1:
                return IncomingCallActivity.onAcceptApiResult(this.activity, ((Boolean) obj).booleanValue(), (String) obj2, (Integer) obj3);
            default:
                return IncomingCallActivity.onPermissionRejectApiResult(this.activity, ((Boolean) obj).booleanValue(), (String) obj2, (Integer) obj3);
        }
    }
}
