/*
 * Parses one story group's JSON into its id, title, images, favourite flag and ordered pages.
 * Missing keys become empty strings or false.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A story group as shown in the thumbnail row: its pages (items), thumbnail and title.
 */
public class Story {
    public String id = "";
    public String title = "";
    public String thumbnailUrl = "";
    public String backgroundImageUrl = "";
    public boolean isFavourite = false;
    public List<StoryItem> items = new ArrayList<>();

    public Story() {
    }

    public Story(JSONObject json) {
        id = json.optString("id", "");
        title = json.optString("title", "");
        thumbnailUrl = json.optString("thumbnailUrl", "");
        backgroundImageUrl = json.optString("backgroundImageUrl", "");
        isFavourite = json.optBoolean("isFavourite", false);
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            // Pages keep the array order. Entries that are not objects are skipped, and a missing
            // items array leaves the page list empty.
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) items.add(new StoryItem(array.optJSONObject(i)));
            }
        }
    }
}
