package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The init config that the backend returned, kept for ttl after lastInitTime. */
@Entity(tableName = "init_data")
public class InitData {

    @PrimaryKey(autoGenerate = true)
    public int id;

    public String initData;

    public Long lastInitTime;

    public Long ttl;
}
