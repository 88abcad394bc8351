/*
 * Bridges Google Play services Task results back to a React Native Promise for the Firebase
 * messaging, analytics and crashlytics modules. A single class serves many calls: the type given
 * at construction picks which module's static completion method receives the promise and the
 * finished task. Failures take a separate path that ignores the type.
 */
package com.talnovex.android;

import com.facebook.react.bridge.Promise;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import io.invertase.firebase.analytics.ReactNativeFirebaseAnalyticsModule;
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsModule;
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingModule;

public final class TaskResultListener implements OnFailureListener, OnCompleteListener {
    public final int type;
    public final Promise promise;

    /**
     * The promise is shared by both callbacks, so when this object is registered as both listeners
     * on one task, a failed task reaches onComplete and onFailure alike.
     */
    public TaskResultListener(int type, Promise promise) {
        this.type = type;
        this.promise = promise;
    }

    /**
     * Runs when the task finishes in any way, whether success, failure or cancellation, and hands
     * the task on unchanged.
     */
    @Override
    public void onComplete(Task task) {
        // Types 1 to 10 go to the messaging module and 11 to 21 to the analytics module; 0, 22 and
        // above, and negatives fall to the crashlytics default.
        switch (this.type) {
            case 1:
                ReactNativeFirebaseMessagingModule.d(promise, task);
                break;
            case 2:
                ReactNativeFirebaseMessagingModule.b(promise, task);
                break;
            case 3:
                ReactNativeFirebaseMessagingModule.o(promise, task);
                break;
            case 4:
                ReactNativeFirebaseMessagingModule.f(promise, task);
                break;
            case 5:
                ReactNativeFirebaseMessagingModule.q(promise, task);
                break;
            case 6:
                ReactNativeFirebaseMessagingModule.a(promise, task);
                break;
            case 7:
                ReactNativeFirebaseMessagingModule.l(promise, task);
                break;
            case 8:
                ReactNativeFirebaseMessagingModule.h(promise, task);
                break;
            case 9:
                ReactNativeFirebaseMessagingModule.c(promise, task);
                break;
            case 10:
                ReactNativeFirebaseMessagingModule.j(promise, task);
                break;
            case 11:
                ReactNativeFirebaseAnalyticsModule.j(promise, task);
                break;
            case 12:
                ReactNativeFirebaseAnalyticsModule.c(promise, task);
                break;
            case 13:
                ReactNativeFirebaseAnalyticsModule.b(promise, task);
                break;
            case 14:
                ReactNativeFirebaseAnalyticsModule.k(promise, task);
                break;
            case 15:
                ReactNativeFirebaseAnalyticsModule.h(promise, task);
                break;
            case 16:
                ReactNativeFirebaseAnalyticsModule.g(promise, task);
                break;
            case 17:
                ReactNativeFirebaseAnalyticsModule.a(promise, task);
                break;
            case 18:
                ReactNativeFirebaseAnalyticsModule.f(promise, task);
                break;
            case 19:
                ReactNativeFirebaseAnalyticsModule.i(promise, task);
                break;
            case 20:
                ReactNativeFirebaseAnalyticsModule.e(promise, task);
                break;
            case 21:
                ReactNativeFirebaseAnalyticsModule.d(promise, task);
                break;
            default:
                ReactNativeFirebaseCrashlyticsModule.a(promise, task);
                break;
        }
    }

    @Override
    public final void onFailure(Exception exc) {
        // Every failure, whatever the type, is rejected through the same FirebaseAnalyticsModule
        // method with the exception.
        FirebaseAnalyticsModule.rejectInstanceIdError(promise, exc);
    }
}
