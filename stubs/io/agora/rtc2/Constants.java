package io.agora.rtc2;

/**
 * Stand-in for the Agora RTC SDK's constants (see IRtcEngineEventHandler): only the values that
 * the stand-in engine and the app use.
 */
public class Constants {
  public static final int QUALITY_UNKNOWN = 0;
  public static final int QUALITY_EXCELLENT = 1;
  public static final int QUALITY_DOWN = 6;

  public static final int USER_OFFLINE_QUIT = 0;

  public static final int ERR_INVALID_ARGUMENT = 2;
  public static final int ERR_REFUSED = 5;
}
