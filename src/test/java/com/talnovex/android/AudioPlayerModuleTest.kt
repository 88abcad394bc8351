/*
 * Tests the audio player module against Robolectric's MediaPlayer, AudioManager, notification and
 * telephony shadows, plus the custom ShadowMediaPlayerParams. Each test registers media info or an
 * exception for one cache-file path before building the module. It then drives play, pause,
 * resume, speed and stop through FakePromise, reading the private player by reflection. Focus
 * requests, the media notification with id 8888 and its action titles, and events on
 * RecordingReactContext show how playback state reaches the system and JS.
 */
package com.talnovex.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.telephony.TelephonyManager
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMediaPlayerParams::class])
class AudioPlayerModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val ctx = RecordingReactContext(app)
    /**
     * The file is never created; ShadowMediaPlayer answers for this path from whatever each test
     * registers.
     */
    private val voiceNote = File(app.cacheDir, "voice.m4a").absolutePath

    private fun module(): AudioPlayerModule {
        val m = AudioPlayerPackage().createNativeModules(ctx).single() as AudioPlayerModule
        shadowOf(Looper.getMainLooper()).idle() // the media session is set up on the main thread
        return m
    }

    /**
     * Registers a duration in milliseconds and a zero preparation delay for the path; for example,
     * 95_000 becomes the 95_000.0 duration that play resolves.
     */
    private fun voiceNoteOf(ms: Int) = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceNote), ShadowMediaPlayer.MediaInfo(ms, 0))

    private fun call(method: (FakePromise) -> Unit) = FakePromise().also(method)

    /**
     * The module exposes no player, so the private mediaPlayer field is read by reflection.
     */
    private fun player(m: AudioPlayerModule): MediaPlayer =
        AudioPlayerModule::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(m) as MediaPlayer

    /**
     * single fails if notification 8888 is missing or present twice; its action titles show
     * whether Play or Pause is offered.
     */
    private fun notificationActions() = nm.activeNotifications.single { it.id == 8888 }.notification.actions.map { it.title.toString() }

    @Test
    fun playPauseResumeSpeedAndStopDriveThePlayerFocusAndNotification() {
        voiceNoteOf(95_000)
        val m = module()

        val played = call { m.play(voiceNote, 1.5f, it) }.value as ReadableMap
        assertEquals("Playing", played.getString("status"))
        assertEquals(95_000.0, played.getDouble("duration"), 0.0)
        assertNotNull(shadowOf(audioManager).lastAudioFocusRequest)
        val mp = player(m)
        assertTrue(mp.isPlaying)
        assertEquals(1.5f, mp.playbackParams.speed)
        assertEquals(listOf("Pause", "Stop"), notificationActions())

        assertEquals("Paused", (call { m.pause(it) }.value as ReadableMap).getString("status"))
        assertEquals(false, mp.isPlaying)
        assertEquals(listOf("Play", "Stop"), notificationActions())

        // a stored non-default speed wins over the 1.0 that JS passes
        val resumed = call { m.resume(voiceNote, 4_000, 1.0f, it) }.value as ReadableMap
        assertEquals(4_000, resumed.getInt("position"))
        assertTrue(mp.isPlaying)
        assertEquals(1.5f, mp.playbackParams.speed)

        call { m.setSpeed(2.0f, it) }
        assertEquals(2.0f, mp.playbackParams.speed)

        assertEquals("Stopped", call { m.stop(it) }.value)
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        assertTrue(nm.activeNotifications.none { it.id == 8888 })
        // After stop the reported position is 0.
        assertEquals(0, call { m.getCurrentPosition(it) }.value)
    }

    @Test
    fun notificationButtonsReachJsAsEvents_andTheEndOfTheNoteToo() {
        voiceNoteOf(3_000)
        val m = module()
        call { m.play(voiceNote, 1.0f, it) }

        // the user taps Pause on the media notification
        nm.activeNotifications.single { it.id == 8888 }.notification.actions.first { it.title == "Pause" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ctx.eventNames().contains("onNotificationPause"))

        // Four seconds of idling passes the end of the 3_000 ms note, so completion fires and the
        // notification is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(ctx.eventNames().contains("onPlaybackComplete"))
        assertTrue(nm.activeNotifications.none { it.id == 8888 })
    }

    @Test
    fun losingFocusOrAPhoneCallAsksJsToPause_andRegainedFocusToPlay() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        voiceNoteOf(60_000)
        val m = module()
        call { m.play(voiceNote, 1.0f, it) }
        // The listener from the last focus request is called directly, to play the part of the
        // system changing focus.
        val listener = shadowOf(audioManager).lastAudioFocusRequest.listener

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(listOf("pauseAudioMessage", "playAudioMessage"), ctx.eventNames())

        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // With READ_PHONE_STATE granted, a ringing call state also becomes a pause event.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals("pauseAudioMessage", ctx.eventNames().last())
    }

    @Test
    fun aMissingFileIsRejectedAndGivesFocusBack_stopWithNothingPlayingResolves() {
        // Setting this path as the data source throws, so play must reject and give audio focus
        // back.
        ShadowMediaPlayer.addException(DataSource.toDataSource(voiceNote), IOException("No such file"))
        val m = module()

        val p = call { m.play(voiceNote, 1.0f, it) }
        assertEquals("PLAY_ERROR", p.rejectCode)
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        // Resume with an empty path rejects, while stop resolves even when nothing is playing.
        assertEquals("RESUME_ERROR", call { m.resume("", 0, 1.0f, it) }.rejectCode)
        assertEquals("Stopped", call { m.stop(it) }.value)
    }
}
