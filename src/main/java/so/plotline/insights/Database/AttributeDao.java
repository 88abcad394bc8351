/*
 * Room reads and writes of the attributes table, keyed by attribute name.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AttributeDao {

    /**
     * The default conflict strategy aborts, so inserting a name that already exists fails; an
     * existing name's value changes through updateValue.
     */
    @Insert
    void insert(Attribute... attributes);

    @Query("UPDATE attributes SET attribute_value = :attributeValue WHERE attributeName = :attributeName")
    void updateValue(String attributeName, String attributeValue);

    @Query("SELECT * FROM attributes where attributeName = :attributeName LIMIT 1")
    Attribute findByName(String attributeName);

    @Query("SELECT * FROM attributes where attributeName IN (:attributeNames)")
    List<Attribute> findByNames(List<String> attributeNames);
}
