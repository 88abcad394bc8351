package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A feature flag as the backend assigned it to this user. */
@Entity(tableName = "feature_flags")
public class FeatureFlagData {

    @NonNull
    @PrimaryKey
    public String featureFlagId;

    public String key;

    public Boolean inTargetGroup;

    public String experimentType;

    public String variantId;

    /** JSON payload of the flag. */
    public String payload;
}
