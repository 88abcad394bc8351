package so.plotline.insights.Models;

import android.content.Context;

import java.util.UUID;

import so.plotline.insights.Database.ShapeTrim;

/**
 * The user id sent with every request: the device id given to init, else the one stored by
 * initAnonymousUser, else an id made once and kept.
 */
public class IdentityManager {
    private String userId = "";

    public void initialize(Context context, String deviceId) {
        if (deviceId != null && !deviceId.isEmpty()) {
            userId = deviceId;
            return;
        }
        if (context == null) return;
        String stored = ShapeTrim.getString(context, "deviceId");
        if (stored == null || stored.isEmpty()) stored = ShapeTrim.getString(context, "userId");
        if (stored == null || stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
            ShapeTrim.putString(context, "userId", stored);
        }
        userId = stored;
    }

    public String getUserId() {
        return userId;
    }

    /** Forgets the user (logout): the next init starts with a new anonymous id. */
    public void clear(Context context) {
        userId = "";
        if (context != null) {
            ShapeTrim.remove(context, "userId");
            ShapeTrim.remove(context, "deviceId");
        }
    }
}
