package so.plotline.insights.Models;

import org.json.JSONObject;

/** Playback of a LOTTIE element: loop (null plays once), speed, and fonts from the app's assets. */
public class LottieSettings {
    public boolean useAssetFonts = false;
    public Boolean loop;
    public float speed = 1f;

    public LottieSettings() {
    }

    public LottieSettings(JSONObject json) {
        useAssetFonts = json.optBoolean("useAssetFonts", false);
        if (json.has("loop")) loop = json.optBoolean("loop");
        speed = (float) json.optDouble("speed", 1);
    }
}
