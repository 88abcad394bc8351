/*
 * Parses how a stories widget draws its thumbnails and buffers its videos, overriding each preset
 * only for keys the JSON holds. It also checks URLs against the platform's web URL pattern. The
 * no-arg constructor gives the presets alone.
 */
package so.plotline.insights.Models;

import android.util.Patterns;

import org.json.JSONObject;

/**
 * How a stories widget draws its thumbnails (sizes in dp) and buffers its videos (ms).
 */
public class StoryConfig {
    /** THUMBNAIL_TYPE_CIRCLE or THUMBNAIL_TYPE_RECT. */
    public String thumbnailType = "THUMBNAIL_TYPE_CIRCLE";
    public float thumbnailSize = 64;
    public float borderSize = 70;
    public float borderWidth = 2;
    public float itemSpacing = 12;
    public float rectHeight = 120;
    public float rectWidth = 90;
    public float rectCornerRadius = 8;
    public float favouriteIconSize = 16;
    public boolean useBorderImage = false;
    public String unseenBorderImageUrl = "";
    public String seenBorderImageUrl = "";
    public String unseenBorderColor = "#E1306C";
    public String seenBorderColor = "#BDBDBD";
    public String favouriteIconUrl = "";
    public String closeIconUrl = "";
    public ElementStyle titleStyle = new ElementStyle();
    /**
     * Buffer times in milliseconds; the JSON can override each one separately.
     */
    public int minBufferMs = 2000;
    public int maxBufferMs = 60000;
    public int bufferForPlaybackMs = 500;
    public int bufferForRebufferMs = 1000;

    public StoryConfig() {
    }

    public StoryConfig(JSONObject json) {
        thumbnailType = json.optString("thumbnailType", thumbnailType);
        // Each float and int falls back to its own current preset. A config holding only
        // thumbnailSize 80 keeps borderSize 70 and itemSpacing 12, and a non-numeric value also
        // yields the preset.
        thumbnailSize = (float) json.optDouble("thumbnailSize", thumbnailSize);
        borderSize = (float) json.optDouble("borderSize", borderSize);
        borderWidth = (float) json.optDouble("borderWidth", borderWidth);
        itemSpacing = (float) json.optDouble("itemSpacing", itemSpacing);
        rectHeight = (float) json.optDouble("rectHeight", rectHeight);
        rectWidth = (float) json.optDouble("rectWidth", rectWidth);
        rectCornerRadius = (float) json.optDouble("rectCornerRadius", rectCornerRadius);
        favouriteIconSize = (float) json.optDouble("favouriteIconSize", favouriteIconSize);
        // These keys fall back to false or the empty string, which match their presets.
        useBorderImage = json.optBoolean("useBorderImage", false);
        unseenBorderImageUrl = json.optString("unseenBorderImageUrl", "");
        seenBorderImageUrl = json.optString("seenBorderImageUrl", "");
        unseenBorderColor = json.optString("unseenBorderColor", unseenBorderColor);
        seenBorderColor = json.optString("seenBorderColor", seenBorderColor);
        favouriteIconUrl = json.optString("favouriteIconUrl", "");
        closeIconUrl = json.optString("closeIconUrl", "");
        // Without a titleStyle object the default ElementStyle stays, so titleStyle is never null.
        if (json.optJSONObject("titleStyle") != null) titleStyle = new ElementStyle(json.optJSONObject("titleStyle"));
        minBufferMs = json.optInt("minBufferMs", minBufferMs);
        maxBufferMs = json.optInt("maxBufferMs", maxBufferMs);
        bufferForPlaybackMs = json.optInt("bufferForPlaybackMs", bufferForPlaybackMs);
        bufferForRebufferMs = json.optInt("bufferForRebufferMs", bufferForRebufferMs);
    }

    /**
     * Null gives false. Otherwise the whole string must match Patterns.WEB_URL, because matches()
     * is anchored at both ends; merely containing a URL is not enough.
     */
    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }
}
