/*
 * Room entity for the storyview table, keyed by a non-null storyId and holding the last viewed
 * slide index and an update time.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "storyview")
public class StoryView {

    @NonNull
    @PrimaryKey
    public String storyId;

    @ColumnInfo(name = "last_viewed_slide_index")
    public Integer lastViewedSlideIndex;

    public Long lastUpdated;

}
