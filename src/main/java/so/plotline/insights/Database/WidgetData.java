/*
 * Room entity for widget_data, with one row per non-null clientElementId holding a string payload
 * and a nullable Long lastUpdated.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "widget_data")
public class WidgetData {
    @NonNull
    @PrimaryKey
    public String clientElementId;

    public String widgetData;

    public Long lastUpdated;
}
