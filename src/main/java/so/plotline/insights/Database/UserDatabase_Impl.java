/*
 * Implements UserDatabase on Room. createOpenHelper wires a RoomOpenHelper delegate that creates,
 * drops and validates the seven entity tables, and records the schema identity hash in
 * room_master_table. When the database opens, onOpen stores the handle and starts the invalidation
 * tracker, which createInvalidationTracker builds over the same seven tables. clearAllTables
 * empties every table in one transaction and then compacts the file. Each DAO getter builds one
 * DaoImpl bound to this instance on first use and caches it in a volatile field, so all DAOs share
 * one open helper and tracker.
 */
package so.plotline.insights.Database;

import android.database.sqlite.SQLiteDatabase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@Instrumented
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDatabase_Impl extends UserDatabase {
  // Cached DAO, null until attributeDao() first runs. It is volatile so a thread reading it
  // outside the lock sees a fully constructed instance; the other six DAO fields follow the same
  // rule.
  public volatile AttributeDao attributeDao;

  public volatile EventDao eventDao;

  public volatile WidgetDao widgetDataDao;

  public volatile InitDataDao initDataDao;

  public volatile StoredEventDao storedEventDao;

  public volatile StoryViewDao storyViewDao;

  public volatile FeatureFlagDao featureFlagDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 7 passed to the delegate must equal the version in the @Database annotation. The first
    // hash after the delegate is the one createAllTables writes into room_master_table; on open,
    // Room compares the stored hash with it and with the second hash. A schema change without a
    // matching hash update therefore makes opening an existing file fail.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each statement below has two forms. It goes through SQLiteInstrumentation.execSQL when
        // the handle is a framework SQLiteDatabase, which lets New Relic record it; otherwise it
        // goes straight to the SupportSQLiteDatabase. The SQL text is identical in both branches,
        // and the cast through Object lets the instanceof compile across the unrelated types.
        if ((Object) _db instanceof SQLiteDatabase){
          // events keeps one row per eventName, its only NOT NULL column and its primary key.
          // count, first_used and last_used are nullable integers, and timestamps and properties
          // are TEXT.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `events` (`eventName` TEXT NOT NULL, `count` INTEGER, `first_used` INTEGER, `last_used` INTEGER, `timestamps` TEXT, `properties` TEXT, PRIMARY KEY(`eventName`))");
        }else{
          _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`eventName` TEXT NOT NULL, `count` INTEGER, `first_used` INTEGER, `last_used` INTEGER, `timestamps` TEXT, `properties` TEXT, PRIMARY KEY(`eventName`))");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          // attributes is a name/value store: one nullable TEXT attribute_value per unique
          // attributeName.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `attributes` (`attributeName` TEXT NOT NULL, `attribute_value` TEXT, PRIMARY KEY(`attributeName`))");
        }else{
          _db.execSQL("CREATE TABLE IF NOT EXISTS `attributes` (`attributeName` TEXT NOT NULL, `attribute_value` TEXT, PRIMARY KEY(`attributeName`))");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          // widget_data holds one TEXT payload and one lastUpdated integer per clientElementId.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
        }else{
          _db.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          // AUTOINCREMENT makes SQLite assign ever-growing ids that are not reused after deletes,
          // so init_data rows are never merged by content.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT, `lastInitTime` INTEGER, `ttl` INTEGER)");
        }else{
          _db.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT, `lastInitTime` INTEGER, `ttl` INTEGER)");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          // storyview keeps a single last_viewed_slide_index per storyId, so recording the same
          // story again targets the same key.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER, PRIMARY KEY(`storyId`))");
        }else{
          _db.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER, PRIMARY KEY(`storyId`))");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          // Unlike events, stored_events allows many rows with the same eventName. Each row gets
          // its own AUTOINCREMENT eventId and a timestamp, so every occurrence is kept as a
          // separate row.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
        }else{
          _db.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          // feature_flags is keyed by featureFlagId; key, inTargetGroup, experimentType, variantId
          // and payload are all nullable.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT, PRIMARY KEY(`featureFlagId`))");
        }else{
          _db.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT, PRIMARY KEY(`featureFlagId`))");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          // room_master_table is Room's bookkeeping table, not an entity. It is created here but
          // absent from dropAllTables, clearAllTables and the invalidation tracker.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        }else{
          _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          // INSERT OR REPLACE on the fixed id 42 keeps exactly one hash row and overwrites any
          // earlier one. This value must match the first hash passed to RoomOpenHelper.
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0e8b89b433cdfb1bc449f4a61e4770de')");
        }else{
          _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0e8b89b433cdfb1bc449f4a61e4770de')");
        }
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        if ((Object) _db instanceof SQLiteDatabase){
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `events`");
        }else{
          _db.execSQL("DROP TABLE IF EXISTS `events`");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `attributes`");
        }else{
          _db.execSQL("DROP TABLE IF EXISTS `attributes`");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `widget_data`");
        }else{
          _db.execSQL("DROP TABLE IF EXISTS `widget_data`");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `init_data`");
        }else{
          _db.execSQL("DROP TABLE IF EXISTS `init_data`");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `storyview`");
        }else{
          _db.execSQL("DROP TABLE IF EXISTS `storyview`");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `stored_events`");
        }else{
          _db.execSQL("DROP TABLE IF EXISTS `stored_events`");
        }
        if ((Object) _db instanceof SQLiteDatabase){
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `feature_flags`");
        }else{
          _db.execSQL("DROP TABLE IF EXISTS `feature_flags`");
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered on the builder. Otherwise each
        // callback's onCreate runs in list order after the tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker is initialised and before the callbacks run, so
        // code triggered by an onOpen callback can already query through this database and its
        // tracker.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before migrations run. The invalidation tracker's shadow-table
        // map below is empty, so this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(6);
        // Column arguments are name, SQL type, notNull and primary-key position. eventName is
        // TEXT, NOT NULL and position 1, while count uses false and 0, meaning nullable and not
        // part of the key.
        _columnsEvents.put("eventName", new TableInfo.Column("eventName", "TEXT", true, 1));
        _columnsEvents.put("count", new TableInfo.Column("count", "INTEGER", false, 0));
        _columnsEvents.put("first_used", new TableInfo.Column("first_used", "INTEGER", false, 0));
        _columnsEvents.put("last_used", new TableInfo.Column("last_used", "INTEGER", false, 0));
        _columnsEvents.put("timestamps", new TableInfo.Column("timestamps", "TEXT", false, 0));
        _columnsEvents.put("properties", new TableInfo.Column("properties", "TEXT", false, 0));
        // Both sets are empty because events declares no foreign keys or indices. A migration that
        // added an index would therefore make the comparison below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        // TableInfo.read inspects the live table. If a migration never created events, the result
        // does not equal the expected info and the exception fires.
        final TableInfo _existingEvents = TableInfo.read(_db, "events");
        if (! _infoEvents.equals(_existingEvents)) {
          throw new IllegalStateException("Migration didn't properly handle events(so.plotline.insights.Database.Event).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsAttributes = new HashMap<String, TableInfo.Column>(2);
        _columnsAttributes.put("attributeName", new TableInfo.Column("attributeName", "TEXT", true, 1));
        _columnsAttributes.put("attribute_value", new TableInfo.Column("attribute_value", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttributes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttributes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttributes = new TableInfo("attributes", _columnsAttributes, _foreignKeysAttributes, _indicesAttributes);
        final TableInfo _existingAttributes = TableInfo.read(_db, "attributes");
        if (! _infoAttributes.equals(_existingAttributes)) {
          throw new IllegalStateException("Migration didn't properly handle attributes(so.plotline.insights.Database.Attribute).\n"
                  + " Expected:\n" + _infoAttributes + "\n"
                  + " Found:\n" + _existingAttributes);
        }
        final HashMap<String, TableInfo.Column> _columnsWidgetData = new HashMap<String, TableInfo.Column>(3);
        _columnsWidgetData.put("clientElementId", new TableInfo.Column("clientElementId", "TEXT", true, 1));
        _columnsWidgetData.put("widgetData", new TableInfo.Column("widgetData", "TEXT", false, 0));
        _columnsWidgetData.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWidgetData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWidgetData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWidgetData = new TableInfo("widget_data", _columnsWidgetData, _foreignKeysWidgetData, _indicesWidgetData);
        final TableInfo _existingWidgetData = TableInfo.read(_db, "widget_data");
        if (! _infoWidgetData.equals(_existingWidgetData)) {
          throw new IllegalStateException("Migration didn't properly handle widget_data(so.plotline.insights.Database.WidgetData).\n"
                  + " Expected:\n" + _infoWidgetData + "\n"
                  + " Found:\n" + _existingWidgetData);
        }
        final HashMap<String, TableInfo.Column> _columnsInitData = new HashMap<String, TableInfo.Column>(4);
        // id is NOT NULL with key position 1, matching the INTEGER PRIMARY KEY NOT NULL
        // declaration in createAllTables.
        _columnsInitData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsInitData.put("initData", new TableInfo.Column("initData", "TEXT", false, 0));
        _columnsInitData.put("lastInitTime", new TableInfo.Column("lastInitTime", "INTEGER", false, 0));
        _columnsInitData.put("ttl", new TableInfo.Column("ttl", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInitData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInitData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInitData = new TableInfo("init_data", _columnsInitData, _foreignKeysInitData, _indicesInitData);
        final TableInfo _existingInitData = TableInfo.read(_db, "init_data");
        if (! _infoInitData.equals(_existingInitData)) {
          throw new IllegalStateException("Migration didn't properly handle init_data(so.plotline.insights.Database.InitData).\n"
                  + " Expected:\n" + _infoInitData + "\n"
                  + " Found:\n" + _existingInitData);
        }
        final HashMap<String, TableInfo.Column> _columnsStoryview = new HashMap<String, TableInfo.Column>(3);
        _columnsStoryview.put("storyId", new TableInfo.Column("storyId", "TEXT", true, 1));
        _columnsStoryview.put("last_viewed_slide_index", new TableInfo.Column("last_viewed_slide_index", "INTEGER", false, 0));
        _columnsStoryview.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStoryview = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStoryview = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStoryview = new TableInfo("storyview", _columnsStoryview, _foreignKeysStoryview, _indicesStoryview);
        final TableInfo _existingStoryview = TableInfo.read(_db, "storyview");
        if (! _infoStoryview.equals(_existingStoryview)) {
          throw new IllegalStateException("Migration didn't properly handle storyview(so.plotline.insights.Database.StoryView).\n"
                  + " Expected:\n" + _infoStoryview + "\n"
                  + " Found:\n" + _existingStoryview);
        }
        final HashMap<String, TableInfo.Column> _columnsStoredEvents = new HashMap<String, TableInfo.Column>(4);
        // eventId mirrors init_data's id: required, INTEGER and sole key column at position 1.
        _columnsStoredEvents.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 1));
        _columnsStoredEvents.put("eventName", new TableInfo.Column("eventName", "TEXT", false, 0));
        _columnsStoredEvents.put("eventProperties", new TableInfo.Column("eventProperties", "TEXT", false, 0));
        _columnsStoredEvents.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStoredEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStoredEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStoredEvents = new TableInfo("stored_events", _columnsStoredEvents, _foreignKeysStoredEvents, _indicesStoredEvents);
        final TableInfo _existingStoredEvents = TableInfo.read(_db, "stored_events");
        if (! _infoStoredEvents.equals(_existingStoredEvents)) {
          throw new IllegalStateException("Migration didn't properly handle stored_events(so.plotline.insights.Database.StoredEvent).\n"
                  + " Expected:\n" + _infoStoredEvents + "\n"
                  + " Found:\n" + _existingStoredEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsFeatureFlags = new HashMap<String, TableInfo.Column>(6);
        // featureFlagId is the only required column; the other five are nullable with key position
        // 0, as in createAllTables.
        _columnsFeatureFlags.put("featureFlagId", new TableInfo.Column("featureFlagId", "TEXT", true, 1));
        _columnsFeatureFlags.put("key", new TableInfo.Column("key", "TEXT", false, 0));
        _columnsFeatureFlags.put("inTargetGroup", new TableInfo.Column("inTargetGroup", "INTEGER", false, 0));
        _columnsFeatureFlags.put("experimentType", new TableInfo.Column("experimentType", "TEXT", false, 0));
        _columnsFeatureFlags.put("variantId", new TableInfo.Column("variantId", "TEXT", false, 0));
        _columnsFeatureFlags.put("payload", new TableInfo.Column("payload", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeatureFlags = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeatureFlags = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeatureFlags = new TableInfo("feature_flags", _columnsFeatureFlags, _foreignKeysFeatureFlags, _indicesFeatureFlags);
        final TableInfo _existingFeatureFlags = TableInfo.read(_db, "feature_flags");
        if (! _infoFeatureFlags.equals(_existingFeatureFlags)) {
          throw new IllegalStateException("Migration didn't properly handle feature_flags(so.plotline.insights.Database.FeatureFlagData).\n"
                  + " Expected:\n" + _infoFeatureFlags + "\n"
                  + " Found:\n" + _existingFeatureFlags);
        }
      }
    }, "0e8b89b433cdfb1bc449f4a61e4770de", "328bd77ee22fa5690cf57b4e1bd4d6b9");
    // The framework configuration carries only the context, the database name from the builder
    // configuration, and the callback built above. The schema version travels inside the
    // RoomOpenHelper delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the DatabaseConfiguration, so the caller's builder decides which
    // SQLite helper implementation backs the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "events","attributes","widget_data","init_data","storyview","stored_events","feature_flags");
  }

  @Override
  public void clearAllTables() {
    // Deleting every row and then vacuuming can take long, so this throws when called on the main
    // thread unless main-thread queries were allowed.
    super.assertNotMainThread();
    // Getting the writable database first runs the open callbacks if no connection exists yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All seven DELETEs share one transaction, so no reader sees some tables cleared and others
      // not. If any DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls
      // every delete back.
      super.beginTransaction();
      if ((Object) _db instanceof SQLiteDatabase){
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `events`");
      }else{
        _db.execSQL("DELETE FROM `events`");
      }
      if ((Object) _db instanceof SQLiteDatabase){
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `attributes`");
      }else{
        _db.execSQL("DELETE FROM `attributes`");
      }
      if ((Object) _db instanceof SQLiteDatabase){
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `widget_data`");
      }else{
        _db.execSQL("DELETE FROM `widget_data`");
      }
      if ((Object) _db instanceof SQLiteDatabase){
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `init_data`");
      }else{
        _db.execSQL("DELETE FROM `init_data`");
      }
      if ((Object) _db instanceof SQLiteDatabase){
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `storyview`");
      }else{
        _db.execSQL("DELETE FROM `storyview`");
      }
      if ((Object) _db instanceof SQLiteDatabase){
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `stored_events`");
      }else{
        _db.execSQL("DELETE FROM `stored_events`");
      }
      if ((Object) _db instanceof SQLiteDatabase){
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `feature_flags`");
      }else{
        _db.execSQL("DELETE FROM `feature_flags`");
      }
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even after a failure. The checkpoint and vacuum below then run whether
      // or not the deletes committed.
      super.endTransaction();
      // A FULL WAL checkpoint copies the write-ahead log into the main file. The cursor is closed
      // at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. So it is skipped when the caller already held
      // an outer transaction and endTransaction above only closed the nested one.
      if (!_db.inTransaction()) {
        if ((Object) _db instanceof SQLiteDatabase){
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "VACUUM");
        }else{
          _db.execSQL("VACUUM");
        }
      }
    }
  }

  @Override
  public AttributeDao attributeDao() {
    if (attributeDao != null) {
      return attributeDao;
    } else {
      synchronized(this) {
        if(attributeDao == null) {
          attributeDao = new AttributeDaoImpl(this);
        }
        return attributeDao;
      }
    }
  }

  @Override
  public EventDao eventDao() {
    if (eventDao != null) {
      return eventDao;
    } else {
      synchronized(this) {
        if(eventDao == null) {
          eventDao = new EventDaoImpl(this);
        }
        return eventDao;
      }
    }
  }

  @Override
  public WidgetDao widgetDataDao() {
    if (widgetDataDao != null) {
      return widgetDataDao;
    } else {
      synchronized(this) {
        if(widgetDataDao == null) {
          widgetDataDao = new WidgetDaoImpl(this);
        }
        return widgetDataDao;
      }
    }
  }

  @Override
  public InitDataDao initDataDao() {
    if (initDataDao != null) {
      return initDataDao;
    } else {
      synchronized(this) {
        if(initDataDao == null) {
          initDataDao = new InitDataDaoImpl(this);
        }
        return initDataDao;
      }
    }
  }

  @Override
  public StoredEventDao storedEventDao() {
    if (storedEventDao != null) {
      return storedEventDao;
    } else {
      synchronized(this) {
        if(storedEventDao == null) {
          storedEventDao = new StoredEventDaoImpl(this);
        }
        return storedEventDao;
      }
    }
  }

  @Override
  public StoryViewDao storyViewDao() {
    if (storyViewDao != null) {
      return storyViewDao;
    } else {
      synchronized(this) {
        if(storyViewDao == null) {
          storyViewDao = new StoryViewDaoImpl(this);
        }
        return storyViewDao;
      }
    }
  }

  @Override
  public FeatureFlagDao featureFlagDao() {
    if (featureFlagDao != null) {
      return featureFlagDao;
    } else {
      synchronized(this) {
        if(featureFlagDao == null) {
          featureFlagDao = new FeatureFlagDaoImpl(this);
        }
        return featureFlagDao;
      }
    }
  }
}
