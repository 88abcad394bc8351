/*
 * Lets a test set playback parameters on a MediaPlayer under Robolectric and read them back:
 * setPlaybackParams keeps the object it is given in a field of the shadow, and getPlaybackParams
 * returns that field, or a default PlaybackParams if nothing was set.
 */
package com.talnovex.android;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Robolectric's ShadowMediaPlayer plus the playback speed (get/setPlaybackParams are native). */
@Implements(MediaPlayer.class)
public class ShadowMediaPlayerParams extends ShadowMediaPlayer {
  private PlaybackParams params = new PlaybackParams();

  @Implementation
  protected void setPlaybackParams(PlaybackParams params) {
    this.params = params;
  }

  @Implementation
  protected PlaybackParams getPlaybackParams() {
    return params;
  }
}
