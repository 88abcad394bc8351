package io.agora.rtc2;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Agora RTC SDK's voice engine (the real one needs its native engine and Agora's
 * servers). Only the members that AgoraCallService calls. Channels live in this process: engines
 * that join the same channel name see each other as remote users (onUserJoined/onUserOffline);
 * muting and the speaker act on this engine and the device's AudioManager; network quality is
 * read from the device's connectivity every 2 seconds while in a channel. Callbacks run on the
 * main thread.
 */
public class RtcEngine {
  static final long QUALITY_INTERVAL_MS = 2000;

  private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
  private static final AtomicInteger NEXT_UID = new AtomicInteger(1000);
  private static RtcEngine instance;

  private final Context context;
  private final IRtcEngineEventHandler handler;
  private final Handler main = new Handler(Looper.getMainLooper());
  private String channel;
  private int uid;
  private long joinedAt;
  private boolean localAudioMuted;

  private final Runnable qualityReport = new Runnable() {
    @Override
    public void run() {
      if (channel == null) return;
      int quality = currentQuality();
      handler.onNetworkQuality(0, quality, quality);
      main.postDelayed(this, QUALITY_INTERVAL_MS);
    }
  };

  private RtcEngine(Context context, IRtcEngineEventHandler handler) {
    this.context = context.getApplicationContext();
    this.handler = handler;
  }

  /**
   * The first engine is the app's own (the one destroy() releases); a further engine stands for
   * another participant on this machine. An empty app id is refused.
   */
  public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
    if (appId == null || appId.isEmpty()) {
      throw new IllegalArgumentException("appId is empty");
    }
    RtcEngine engine = new RtcEngine(context, handler);
    if (instance == null) instance = engine;
    return engine;
  }

  /** Leaves the channel and releases the engine that create() returned. */
  public static synchronized void destroy() {
    if (instance != null) {
      instance.leaveChannel();
      instance = null;
    }
  }

  /** Returns 0, or a negative error; join success arrives through the handler. */
  public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
    if (channelName == null || channelName.isEmpty()) return -Constants.ERR_INVALID_ARGUMENT;
    if (channel != null) return -Constants.ERR_REFUSED;
    channel = channelName;
    uid = optionalUid != 0 ? optionalUid : NEXT_UID.getAndIncrement();
    joinedAt = SystemClock.elapsedRealtime();
    List<RtcEngine> others;
    synchronized (CHANNELS) {
      List<RtcEngine> members = CHANNELS.get(channelName);
      if (members == null) {
        members = new ArrayList<>();
        CHANNELS.put(channelName, members);
      }
      others = new ArrayList<>(members);
      members.add(this);
    }
    final String joined = channelName;
    final int myUid = uid;
    main.post(() -> handler.onJoinChannelSuccess(joined, myUid, 0));
    for (RtcEngine other : others) {
      final int otherUid = other.uid;
      main.post(() -> handler.onUserJoined(otherUid, 0));
      main.post(() -> other.handler.onUserJoined(myUid, other.elapsed()));
    }
    main.post(qualityReport);
    return 0;
  }

  public int leaveChannel() {
    if (channel == null) return 0;
    List<RtcEngine> others;
    synchronized (CHANNELS) {
      List<RtcEngine> members = CHANNELS.get(channel);
      members.remove(this);
      if (members.isEmpty()) CHANNELS.remove(channel);
      others = new ArrayList<>(members);
    }
    final int myUid = uid;
    for (RtcEngine other : others) {
      main.post(() -> other.handler.onUserOffline(myUid, Constants.USER_OFFLINE_QUIT));
    }
    main.removeCallbacks(qualityReport);
    channel = null;
    return 0;
  }

  public int muteLocalAudioStream(boolean muted) {
    localAudioMuted = muted;
    return 0;
  }

  public int setEnableSpeakerphone(boolean enabled) {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    am.setSpeakerphoneOn(enabled);
    return 0;
  }

  public boolean isSpeakerphoneEnabled() {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return am.isSpeakerphoneOn();
  }

  private int elapsed() {
    return (int) (SystemClock.elapsedRealtime() - joinedAt);
  }

  @SuppressWarnings("deprecation")
  private int currentQuality() {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    return info != null && info.isConnected() ? Constants.QUALITY_EXCELLENT : Constants.QUALITY_DOWN;
  }
}
