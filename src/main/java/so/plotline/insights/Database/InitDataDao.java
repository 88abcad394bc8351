/*
 * Room DAO for the init_data table, where rows are only added or wiped and a read takes the row
 * with the highest id.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface InitDataDao {

    @Insert
    void insert(InitData... initData);

    /** The last stored config, or null. */
    @Query("SELECT * FROM init_data ORDER BY id DESC LIMIT 1")
    InitData getLatest();

    @Query("DELETE FROM init_data")
    void deleteAll();
}
