package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Settings of a VIDEO element (player, icons, loader, buffers) and of a full-page close button
 * (size, alignment, margins, icon): one JSON object kind, read under the same key names. Sizes in
 * dp; margins top, right, bottom, left; buffers in ms (HlsVideoView's defaults when not given).
 */
public class FlowCloseButton {
    // close button
    public float size = 24;
    public String alignment = "END";
    public float[] margins = new float[4];
    public String icon;
    // video
    public boolean hidden = false;
    public int videoWidth = 0;
    public int videoHeight = 0;
    public String thumbnailUrl;
    public String posterUrl;
    public String iconUrl;
    public String overlayUrl;
    public String playIcon = "";
    public String pauseIcon = "";
    public String muteIcon = "";
    public String unmuteIcon = "";
    public float volumeIconSize = 24;
    public float volumeIconMargin = 8;
    public float pipVolumeIconSize = 16;
    public float loaderSize = 48;
    public String loaderAnimationUrl = "";
    public boolean autoplay = true;
    public boolean showOverlay = false;
    public boolean showVolumeButtons = true;
    public boolean loop = false;
    public boolean muted = true;
    public int minBufferMs = 2000;
    public int maxBufferMs = 60000;
    public int bufferForPlaybackMs = 500;
    public int bufferForRebufferMs = 1000;

    public FlowCloseButton() {
    }

    public FlowCloseButton(JSONObject json) {
        size = (float) json.optDouble("size", size);
        alignment = json.optString("alignment", alignment);
        margins = CarouselData.floats(json.optJSONArray("margins"), 4);
        icon = json.optString("icon", null);
        hidden = json.optBoolean("hidden", hidden);
        videoWidth = json.optInt("videoWidth", videoWidth);
        videoHeight = json.optInt("videoHeight", videoHeight);
        thumbnailUrl = json.optString("thumbnailUrl", null);
        posterUrl = json.optString("posterUrl", null);
        iconUrl = json.optString("iconUrl", null);
        overlayUrl = json.optString("overlayUrl", null);
        playIcon = json.optString("playIcon", "");
        pauseIcon = json.optString("pauseIcon", "");
        muteIcon = json.optString("muteIcon", "");
        unmuteIcon = json.optString("unmuteIcon", "");
        volumeIconSize = (float) json.optDouble("volumeIconSize", volumeIconSize);
        volumeIconMargin = (float) json.optDouble("volumeIconMargin", volumeIconMargin);
        pipVolumeIconSize = (float) json.optDouble("pipVolumeIconSize", pipVolumeIconSize);
        loaderSize = (float) json.optDouble("loaderSize", loaderSize);
        loaderAnimationUrl = json.optString("loaderAnimationUrl", "");
        autoplay = json.optBoolean("autoplay", autoplay);
        showOverlay = json.optBoolean("showOverlay", showOverlay);
        showVolumeButtons = json.optBoolean("showVolumeButtons", showVolumeButtons);
        loop = json.optBoolean("loop", loop);
        muted = json.optBoolean("muted", muted);
        minBufferMs = json.optInt("minBufferMs", minBufferMs);
        maxBufferMs = json.optInt("maxBufferMs", maxBufferMs);
        bufferForPlaybackMs = json.optInt("bufferForPlaybackMs", bufferForPlaybackMs);
        bufferForRebufferMs = json.optInt("bufferForRebufferMs", bufferForRebufferMs);
    }

    /** The url of a VIDEO element is its content. */
    public static String getVideoUrl(CarouselData el) {
        return el == null ? null : el.content;
    }

    /** http(s) urls stream (HLS); anything else is a file that FlowLoader cached. */
    public static boolean isRemoteUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
