/*
 * Carries out a step's push-permission and settings button actions against the given activity; a
 * null activity does nothing.
 */
package so.plotline.insights;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

/** The push-permission and settings button actions of a step. */
public class PlotlinePush {
    /**
     * Passed to requestPermissions, so the activity's permission-result callback receives this
     * code along with the answer.
     */
    public static final int REQUEST_CODE = 7301;

    public static void requestPushPermission(Activity activity) {
        if (activity == null) return;
        // POST_NOTIFICATIONS is a runtime permission from API 33 on. Older versions have no such
        // prompt, so the app's settings page is opened instead.
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        } else {
            redirectToSettings(activity);
        }
    }

    /** Opens the app's settings page, where notifications can be turned on. */
    public static void redirectToSettings(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
