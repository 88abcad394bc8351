package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A user attribute set through identify, one row per name. */
@Entity(tableName = "attributes")
public class Attribute {

    @NonNull
    @PrimaryKey
    public String attributeName;

    @ColumnInfo(name = "attribute_value")
    public String attributeValue;
}
