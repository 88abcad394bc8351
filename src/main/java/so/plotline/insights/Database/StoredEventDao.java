/*
 * Room DAO for stored_events, whose rows are read in batches of at most count by ascending
 * timestamp and then removed by their eventIds.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/** The stored metric events that EventsBatchUploader sends in batches. */
@Dao
public interface StoredEventDao {

    @Insert
    void insert(StoredEvent... objects);

    /**
     * SQLite sorts a null timestamp first in ascending order.
     */
    @Query("SELECT * FROM stored_events ORDER BY timestamp LIMIT :count")
    List<StoredEvent> getOldestEvents(int count);

    @Query("DELETE FROM stored_events WHERE eventId IN (:ids)")
    void deleteEvents(List<Integer> ids);
}
