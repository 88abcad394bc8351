package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * One page of a story: an image or a video ("mediaType" IMAGE or VIDEO, "mediaUrl"), shown for
 * `duration` ms, with an optional overlay element (its BUTTON carries the story's action).
 */
public class StoryItem {
    public String id = "";
    public String mediaType = "IMAGE";
    public String mediaUrl = "";
    public long duration = 5000;
    public CarouselData element = new CarouselData();

    public StoryItem() {
    }

    public StoryItem(JSONObject json) {
        id = json.optString("id", "");
        mediaType = json.optString("mediaType", "IMAGE");
        mediaUrl = json.optString("mediaUrl", "");
        duration = json.optLong("duration", 5000);
        if (json.optJSONObject("element") != null) element = new CarouselData(json.optJSONObject("element"));
    }
}
