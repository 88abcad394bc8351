/*
 * Exercises RingtoneModule under Robolectric's MediaPlayer shadow, reading the module's private
 * player fields by reflection to see which players exist. It covers looping caller audio started
 * and stopped from native code, a stop that arrives before the posted start, and a one-shot
 * notification sound. The last test also covers the install-referrer broadcast receiver.
 */
package com.talnovex.android

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

/** RingtoneModule with the bundled raw sounds, and the install-referrer broadcast. */
@RunWith(RobolectricTestRunner::class)
class RingtoneModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var module: RingtoneModule

  @Before
  fun setUp() {
    // Every data source gets a 1,000 ms duration, so a non-looping sound completes one second
    // after it starts.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
    module = RingtonePackage().createNativeModules(BridgeReactContext(app)).single() as RingtoneModule
  }

  /**
   * This reads a private MediaPlayer field by name. Null means the module has released that
   * player.
   */
  private fun player(field: String) = ReflectionHelpers.getField<MediaPlayer?>(module, field)

  @Test
  fun callerAudioLoopsFromTheNativeCallerUntilStopped() {
    RingtoneModule.playCallerAudioStatic(app)
    // The static start is posted to the main looper, so it needs a short idle to take effect.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    val caller = player("callerPlayer")!!
    assertTrue(caller.isPlaying && caller.isLooping)

    RingtoneModule.stopCallerAudioStatic(app)
    assertNull(player("callerPlayer"))
  }

  @Test
  fun stopBeforeThePostedStartKeepsCallerAudioSilent() {
    module.playCallerAudio()
    // The stop comes before the posted start has run, and no player exists afterwards, so the late
    // start does not create one.
    module.stopCallerAudio()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertNull(player("callerPlayer"))
  }

  @Test
  fun notificationSoundPlaysOnceAndReleases() {
    module.playNotificationSound()
    val sound = player("notificationPlayer")!!
    assertTrue(sound.isPlaying && !sound.isLooping)
    // Two seconds covers the one-second sound. Once it completes, the player is released and the
    // field is null.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertNull(player("notificationPlayer"))
  }

  @Test
  fun installReferrerWithoutReactIsKeptForJs() {
    // The receiver gets no live React context, so it saves the referrer to InstallReferrerPrefs
    // for JS to read later.
    InstallReferrerReceiver().onReceive(app, Intent(InstallReferrerReceiver.ACTION_INSTALL_REFERRER).putExtra("referrer", "utm_source=x"))
    val prefs = app.getSharedPreferences("InstallReferrerPrefs", Context.MODE_PRIVATE)
    assertEquals("utm_source=x", prefs.getString("pending_referrer", null))
  }
}
