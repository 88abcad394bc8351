/*
 * Static helpers that each forward one call to an Android platform API, so callers need no
 * instance and no state is shared between them. The helpers look up, create or delete notification
 * channels under fixed ids and set a channel's sound, vibration, badge and lock-screen visibility.
 * Others build audio focus requests, start foreground services, register broadcast receivers that
 * only this app can reach, and build typefaces from assets. These platform calls need API 26 or
 * higher, so callers must check the SDK level first.
 */
package com.horcrux.svg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.talnovex.android.AgoraCallModule$audioRouteReceiver$1;
import com.talnovex.android.AgoraCallService;
import com.talnovex.android.CallActionTrampolineActivity;
import com.talnovex.android.InCallModule$callStateReceiver$1;
import com.talnovex.android.IncomingCallActivity;

/**
 * Static wrappers around Android platform APIs for notification channels, audio focus,
 * foreground services, receiver registration and typeface building.
 */
public abstract class PlatformApiHelper {

    // ===== NotificationManager Channel Operations =====

    public static NotificationChannel getAstrologerOnlineChannel(NotificationManager nm) {
        // Returns null when no channel with this id exists, which tells the caller it still has to
        // be created.
        return nm.getNotificationChannel("astrologer_online_channel");
    }

    /**
     * Android keeps most settings of an existing channel, such as sound and vibration, so deleting
     * it and then recreating it under the same id is how those settings change.
     */
    public static void deleteAstrologerOnlineChannel(NotificationManager nm) {
        nm.deleteNotificationChannel("astrologer_online_channel");
    }

    public static NotificationChannel createAstrologerOnlineChannel() {
        // The channel is only built here; it takes effect once it is passed to
        // NotificationManager.createNotificationChannel. IMPORTANCE_HIGH allows heads-up display.
        return new NotificationChannel(
            "astrologer_online_channel",
            "Astrologer Available",
            NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getCallActiveChannel(NotificationManager nm) {
        // Uses the same id as createCallActiveChannel below, so a null result means that channel
        // has not been created yet.
        return nm.getNotificationChannel("agora_call_active_v1");
    }

    public static NotificationChannel createCallActiveChannel() {
        return new NotificationChannel(
            "agora_call_active_v1",
            "Ongoing Call",
            NotificationManager.IMPORTANCE_HIGH);
    }

    // ===== NotificationChannel Properties =====

    public static void setAstrologerOnlineDescription(NotificationChannel channel) {
        channel.setDescription("Notifications when astrologers come online");
    }

    public static void setOngoingCallDescription(NotificationChannel channel) {
        channel.setDescription("Ongoing Agora call");
    }

    public static void setChannelSound(NotificationChannel channel, Uri soundUri) {
        channel.setSound(soundUri, null);
    }

    public static void clearChannelSound(NotificationChannel channel) {
        // A null Uri makes notifications on this channel silent.
        channel.setSound(null, null);
    }

    public static void setLockscreenPublic(NotificationChannel channel) {
        // The full notification content is shown on the lock screen instead of a redacted version.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void disableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void showChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    // ===== AudioFocusRequest =====

    public static AudioFocusRequest.Builder createAudioFocusGainBuilder() {
        // AUDIOFOCUS_GAIN asks for focus of unknown length, while the transient builder below
        // expects only a short hold.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static AudioFocusRequest.Builder createTransientFocusBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static AudioFocusRequest.Builder setDelayedFocusGainAccepted(AudioFocusRequest.Builder builder) {
        // When delayed gain is accepted, the builder needs an OnAudioFocusChangeListener before
        // build() or it throws. A request may then return AUDIOFOCUS_REQUEST_DELAYED and be
        // granted later through that listener.
        return builder.setAcceptsDelayedFocusGain(true);
    }

    // ===== Service / Receiver =====

    public static void startForegroundServiceFromContext(ReactApplicationContext ctx, Intent intent) {
        // A service started this way must call startForeground soon after it starts, or the system
        // stops it.
        ctx.startForegroundService(intent);
    }

    public static void startIncomingCallForegroundService(IncomingCallActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static void startCallActionForegroundService(CallActionTrampolineActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static void registerServiceReceiver(AgoraCallService service, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and this flag needs
        // API 33.
        service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerAudioRouteReceiver(ReactApplicationContext ctx, AgoraCallModule$audioRouteReceiver$1 receiver, IntentFilter filter) {
        ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerCallStateReceiver(ReactApplicationContext ctx, InCallModule$callStateReceiver$1 receiver, IntentFilter filter) {
        ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    // ===== Typeface.Builder =====

    public static Typeface.Builder createTypefaceBuilder(AssetManager mgr, String fontName) {
        // fontName is resolved as a file path inside the app's assets.
        return new Typeface.Builder(mgr, fontName);
    }

    public static void setTypefaceItalic(Typeface.Builder builder, boolean italic) {
        // Overrides whatever italic style the font file itself declares.
        builder.setItalic(italic);
    }

    // Intentionally empty.
    public static void noOp() {}
}
