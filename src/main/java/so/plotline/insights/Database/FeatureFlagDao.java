/*
 * Room access to the feature_flags table: an insert replaces any row with the same primary key,
 * and the whole set can be read or cleared.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FeatureFlagDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FeatureFlagData... featureFlags);

    @Query("SELECT * FROM feature_flags")
    List<FeatureFlagData> getAll();

    @Query("DELETE FROM feature_flags")
    void deleteAll();
}
