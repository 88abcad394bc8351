/*
 * Parses a STORIES widget's JSON into its story list, thumbnail config and layout. The id list and
 * the hasStories flag are derived from the parsed stories. Each part keeps its empty or default
 * value when its key is missing.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stories of a STORIES widget: {stories:[Story], config:{StoryConfig},
 * layout:{headerConfig?:{element}, padding:[top,right,bottom,left]}}.
 */
public class StoriesData {
    public List<Story> stories = new ArrayList<>();
    public StoryConfig config = new StoryConfig();
    public boolean hasStories = false;
    public List<String> storyIds = new ArrayList<>();
    public Layout layout = new Layout();

    public static class Layout {
        /** A step element shown above the thumbnails; null = none. */
        public CarouselData headerConfig;
        /** dp, top, right, bottom, left. */
        public float[] padding = new float[4];
    }

    public StoriesData() {
    }

    public StoriesData(JSONObject json) {
        JSONArray array = json.optJSONArray("stories");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not objects are skipped, so storyIds below holds one id for
                // each kept story, in the same order.
                if (array.optJSONObject(i) != null) stories.add(new Story(array.optJSONObject(i)));
            }
        }
        for (Story story : stories) storyIds.add(story.id);
        hasStories = !stories.isEmpty();
        if (json.optJSONObject("config") != null) config = new StoryConfig(json.optJSONObject("config"));
        JSONObject layoutJson = json.optJSONObject("layout");
        if (layoutJson != null) {
            if (layoutJson.optJSONObject("headerConfig") != null) {
                layout.headerConfig = new CarouselData(layoutJson.optJSONObject("headerConfig"));
            }
            JSONArray padding = layoutJson.optJSONArray("padding");
            // Copies at most four values, in top, right, bottom, left order. A short array leaves
            // the rest at 0, so [8, 16] gives 8, 16, 0, 0. Any extra values are ignored.
            for (int i = 0; padding != null && i < Math.min(4, padding.length()); i++) {
                layout.padding[i] = (float) padding.optDouble(i, 0);
            }
        }
    }
}
