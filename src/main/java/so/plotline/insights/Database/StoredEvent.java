package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A metric event waiting for its batch upload. */
@Entity(tableName = "stored_events")
public class StoredEvent {

    @PrimaryKey(autoGenerate = true)
    public int eventId;

    public String eventName;

    /** JSON object of the event's properties. */
    public String eventProperties;

    public Long timestamp;
}
