/*
 * Room queries for the storyview table: read rows by one or several story ids, update viewing
 * progress, and insert new rows.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoryViewDao {

    @Query("SELECT * FROM storyview where storyId IN (:storyIdList)")
    List<StoryView> getStoryViewsByIds(List<String> storyIdList);

    @Query("SELECT * FROM storyview where storyId = :storyId LIMIT 1")
    StoryView getStoryViewById(String storyId);

    /**
     * Changes only an existing row; for an unknown storyId nothing is updated and no row is
     * created.
     */
    @Query("UPDATE storyview SET last_viewed_slide_index = :lastViewedSlideIndex, lastUpdated = :lastUpdated  WHERE storyId = :storyId")
    void updateLastViewed(
            String storyId,
            Integer lastViewedSlideIndex,
            Long lastUpdated
    );

    @Insert
    void insertStoryViews(StoryView... storyViews);
}
