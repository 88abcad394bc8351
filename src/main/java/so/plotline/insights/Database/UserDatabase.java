/*
 * Declares the Room database over seven entity classes at schema version 7, with one abstract
 * accessor per DAO; UserDatabase_Impl implements each accessor and caches one DAO instance for
 * each.
 */
package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Room database that stores information about the user
 */
@Database(entities = {Event.class, Attribute.class, WidgetData.class, InitData.class, StoryView.class, StoredEvent.class, FeatureFlagData.class}, version = 7)
public abstract class UserDatabase extends RoomDatabase {
    public abstract AttributeDao attributeDao();

    public abstract EventDao eventDao();
    public abstract WidgetDao widgetDataDao();
    public abstract InitDataDao initDataDao();
    public abstract StoredEventDao storedEventDao();
    public abstract StoryViewDao storyViewDao();
    public abstract FeatureFlagDao featureFlagDao();

}
