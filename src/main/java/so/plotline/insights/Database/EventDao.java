/*
 * Room data access for the events table: it looks up one or several events by name, inserts
 * events, and overwrites count, last-used time, timestamps and properties together for a given
 * name.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventDao {

    @Query("SELECT * FROM events where eventName = :eventName LIMIT 1")
    Event findByName(String eventName);

    @Query("SELECT * FROM events where eventName IN (:eventNameValues)")
    List<Event> findByNames(List<String> eventNameValues);

    @Insert
    void insert(Event... events);

    @Query("UPDATE events SET count = :count, last_used = :lastUpdated, timestamps = :timestamps, properties = :properties WHERE eventName = :eventName")
    void updateEvent(String eventName, Integer count, Long lastUpdated, String timestamps, String properties);
}
