/*
 * Thin static wrappers around Android notification-channel, picture-in-picture, vibration,
 * receiver and foreground-service calls, each making one platform call. The channel factories only
 * build channel objects and the setters only change those objects, so they take effect once the
 * channel is passed to NotificationManager.createNotificationChannel. The id
 * astro_calling_channel_v3 ties the calling builder, the incoming-calls channel and its lookup
 * together.
 */
package com.talnovex.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.VibrationEffect;
import android.util.Rational;

import androidx.activity.ComponentActivity;

import com.facebook.react.uimanager.ThemedReactContext;

import java.util.ArrayList;

public abstract class NotificationHelper2 {
    /**
     * Low importance, so playback notifications show without sound.
     */
    public static NotificationChannel createAudioPlaybackChannel() {
        return new NotificationChannel("audio_playback_channel", "Audio Playback", NotificationManager.IMPORTANCE_LOW);
    }

    public static void enableChannelLights(NotificationChannel notificationChannel) {
        notificationChannel.enableLights(true);
    }

    public static void setChannelLightColor(NotificationChannel notificationChannel) {
        // Has a visible effect only when lights are enabled on the same channel, as
        // enableChannelLights does.
        notificationChannel.setLightColor(Color.RED);
    }

    public static void setAudioChannelDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Controls for audio playback");
    }

    /**
     * Notifications from this builder go to the channel made by createIncomingCallsChannel; on
     * Android 8 and later a notification whose channel is not registered is not shown.
     */
    public static Notification.Builder createCallingNotificationBuilder(Context context) {
        return new Notification.Builder(context, "astro_calling_channel_v3");
    }

    /**
     * High importance allows sound and heads-up display. Once a channel exists, the app cannot
     * raise its importance by recreating the same id.
     */
    public static NotificationChannel createIncomingCallsChannel() {
        return new NotificationChannel("astro_calling_channel_v3", "Incoming Calls", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getCallingChannel(NotificationManager notificationManager) {
        // Returns null when no channel with this id has been registered yet.
        return notificationManager.getNotificationChannel("astro_calling_channel_v3");
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static RemoteAction createRemoteAction(Icon icon, String title, String contentDescription, PendingIntent pendingIntent) {
        return new RemoteAction(icon, title, contentDescription, pendingIntent);
    }

    public static VibrationEffect createWaveformVibration(long[] timings) {
        // Repeat index 0 loops the whole pattern from its first entry until the vibration is
        // cancelled; timings alternate off and on durations in milliseconds, starting with off.
        return VibrationEffect.createWaveform(timings, 0);
    }

    public static void doNothing() {
    }

    public static void registerReceiverWithPermission(Activity activity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // Only senders that hold the SEND permission are delivered, and a null handler runs
        // onReceive on the main thread.
        activity.registerReceiver(broadcastReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED);
    }

    public static void setIncomingChatCallDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Incoming chat call notifications");
    }

    public static void setPipSourceRect(PictureInPictureParams.Builder builder, Rect rect) {
        builder.setSourceRectHint(rect);
    }

    public static void setPipAspectRatio(PictureInPictureParams.Builder builder, Rational rational) {
        // A ratio outside the platform's allowed range makes the later enterPictureInPictureMode
        // call throw IllegalArgumentException.
        builder.setAspectRatio(rational);
    }

    public static void setPipActions(PictureInPictureParams.Builder builder, ArrayList arrayList) {
        builder.setActions(arrayList);
    }

    public static void startForegroundServiceCompat(ThemedReactContext themedReactContext, Intent intent) {
        // The started service has to call startForeground within a few seconds or the system stops
        // it with an error.
        themedReactContext.startForegroundService(intent);
    }

    public static void registerCallReceiver(IncomingCallActivity incomingCallActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // Only broadcasts from this app reach the receiver.
        incomingCallActivity.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static NotificationChannel createDownloadsChannel() {
        return new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setBypassDnd(NotificationChannel notificationChannel) {
        // Only modifiable before the channel is submitted to createNotificationChannel; after that
        // the user controls this setting.
        notificationChannel.setBypassDnd(true);
    }

    public static void enterPipMode(ComponentActivity componentActivity, PictureInPictureParams pictureInPictureParams) {
        componentActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static NotificationChannel createAstroCallingChannel() {
        // This id and astro_calling_fsi are separate from astro_calling_channel_v3, so settings
        // made on one channel do not carry over to the others.
        return new NotificationChannel("astro_calling_channel", "Astro Calling", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setFullScreenAlertDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Incoming chat full-screen alerts");
    }

    public static NotificationChannel createFullScreenChannel() {
        return new NotificationChannel("astro_calling_fsi", "Astro Calling (Full Screen)", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setChannelImportanceHigh(NotificationChannel notificationChannel) {
        // For a channel already registered, passing it again to createNotificationChannel cannot
        // raise its importance, so this works only before first registration.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
    }
}
