package io.agora.rtc2;

/**
 * Stand-in for the Agora RTC SDK's event handler (the real SDK needs its native voice engine and
 * Agora's servers). Only the callbacks that the app's AgoraCallService overrides; all default to
 * doing nothing. The stand-in RtcEngine calls them on the main thread.
 */
public abstract class IRtcEngineEventHandler {
  public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

  public void onUserJoined(int uid, int elapsed) {}

  public void onUserOffline(int uid, int reason) {}

  /** uid 0 is the local user; qualities are the Constants.QUALITY_* values. */
  public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}

  public void onError(int err) {}
}
