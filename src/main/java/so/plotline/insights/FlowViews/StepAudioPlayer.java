package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.CarouselData;
import so.plotline.insights.Models.FlowStep;

/**
 * Plays a step's audio from its cached file. Nothing is set up when the URL is empty, audio is
 * disabled, or the carousel holds a video.
 */
public class StepAudioPlayer {
    public MediaPlayer player;
    public String sourcePath;
    public boolean prepared = false;

    public StepAudioPlayer(Context context, FlowStep step) {
        // After this return, player and sourcePath stay null; play() bails out on the null
        // sourcePath.
        if (step.audioUrl.isEmpty() || step.audioDisabled || containsVideo(step.element)) {
            return;
        }

        sourcePath = DimensUtils.getLocalPath(context, step.audioUrl);
        player = new MediaPlayer();
        if (step.loopAudio) {
            player.setLooping(true);
        }
        // Stops and resets the player so the next play() can prepare again. While looping,
        // MediaPlayer does not call this listener.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stop();
            }
        });
    }

    public void play() {
        if (sourcePath == null || sourcePath.isEmpty()) {
            return;
        }

        // prepare() is synchronous. prepared is set only after start succeeds, so an IOException
        // leaves it false, and a call while already prepared does nothing.
        if (!prepared) {
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(sourcePath);
                player.prepare();
                player.start();
                prepared = true;
            } catch (IOException e) {
                DebugHelper.logException(e);
            }
        }
    }

    public void stop() {
        if (!prepared) {
            return;
        }
        player.stop();
        // reset returns the player to idle, which lets the next play() set the data source again.
        player.reset();
        prepared = false;
    }

    /**
     * Searches the whole tree recursively and returns true for a VIDEO node at any depth.
     */
    public final Boolean containsVideo(CarouselData data) {
        if (data == null) {
            return false;
        }
        if (data.type.equals("VIDEO")) {
            return true;
        }

        for (CarouselData d : data.children) {
            if (containsVideo(d)) {
                return true;
            }
        }
        return false;
    }
}
