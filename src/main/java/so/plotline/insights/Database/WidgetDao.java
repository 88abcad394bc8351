/*
 * Room data access for widget_data: it inserts rows, reads them all, clears the table, and fetches
 * one row by clientElementId. Grouping by the primary key in getAll yields one row per id.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WidgetDao {

    @Insert
    void insert(WidgetData... widgetData);

    @Query("SELECT * FROM widget_data GROUP BY clientElementId")
    List<WidgetData> getAll();

    @Query("DELETE FROM widget_data")
    public void deleteAll();

    @Query("SELECT * FROM widget_data where clientElementId = :clientElementId LIMIT 1")
    WidgetData findByClientElementId(String clientElementId);
}
