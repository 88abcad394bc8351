/*
 * Runs one of RingtoneModule's playback tasks on whatever thread executes it: type 0 plays the
 * ringtone, and any other type plays the caller audio.
 */
package com.talnovex.android;

public final class RingtoneRunnable implements Runnable {
    public final RingtoneModule module;
    public final int type;

    public RingtoneRunnable(RingtoneModule module, int type) {
        this.type = type;
        this.module = module;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                RingtoneModule.playRingtoneTask(this.module);
                break;
            default:
                RingtoneModule.playCallerAudioTask(this.module);
                break;
        }
    }
}
