package com.talnovex.android;

import android.app.Person;
import android.graphics.drawable.Icon;
import android.media.Ringtone;

/**
 * One-line wrappers around platform calls that need newer API levels (Person: API 28,
 * Ringtone.setLooping: API 28), like NotificationHelper2. None checks the SDK level: callers run
 * them only where the APIs exist.
 */
public abstract class ApiCompatHelper {
    public static Person.Builder createPersonBuilder() {
        return new Person.Builder();
    }

    public static void setPersonIcon(Person.Builder builder, Icon icon) {
        builder.setIcon(icon);
    }

    public static void enableRingtoneLooping(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
