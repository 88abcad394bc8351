package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** How often and when an event was tracked on this device, one row per event name. */
@Entity(tableName = "events")
public class Event {

    @NonNull
    @PrimaryKey
    public String eventName;

    public Integer count;

    @ColumnInfo(name = "first_used")
    public Long firstUsed;

    @ColumnInfo(name = "last_used")
    public Long lastUsed;

    /** JSON array of the times the event was tracked. */
    public String timestamps;

    /** JSON object of the event's last properties. */
    public String properties;
}
