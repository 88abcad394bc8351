/*
 * Holds the process-wide state of an event-tracking and feature-flag SDK in one lazily created
 * singleton, and exposes the static calls an app makes to set it up and drive it. The init
 * overloads attach an ActivityCallback to the Application's lifecycle callbacks, prepare the
 * IdentityManager, then hand the resolved user id to Init.init. Until that completes, events,
 * attributes, init callbacks, feature-flag listeners and widget-ready callbacks are held in
 * bounded lists that other classes read back through the getters here. Database creation is a
 * separate, idempotent initializeDb call. Tracking calls are forwarded to Track, page changes
 * replace the PageInspector, and logout stops the uploader, decision task and trigger tasks.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callbacks.PageShownRunnable;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.FutureCallback;
import so.plotline.insights.Database.ShapeTrim;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Database.WidgetUpdateTask;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.BackgroundUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineWebBridge;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.DefaultAttributes;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.IdentityManager;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.PageInspector;

public class Plotline {
    /**
     * Empty until setApiKey stores a value; getApiKey hands back whatever is current.
     */
    public String apiKey = "";
    /**
     * Base address for requests; the four-argument init overload replaces it through setEndpoint
     * before the rest of init runs.
     */
    public String endpoint = "https://api.service.example";
    /**
     * Filled by setDisabledStepTypes and emptied by enableAllCampaignTypes, both in place, so the
     * set returned by getDisabledStepTypes always reflects later changes.
     */
    public Set<String> disabledStepTypes = new HashSet<>();

    /**
     * Created on the first getInstance call and not reset anywhere here, so every static method
     * below reads and writes this same object.
     */
    public static Plotline instance;
    /**
     * Stays null until initializeDb builds the Room database; getDb returns null before that.
     */
    public UserDatabase db;
    public Boolean initialized = false;
    public Boolean featureFlagsLoaded = false;
    /**
     * registerInitCallback keeps at most 15 entries; clearCallBacks swaps in a new list, so a list
     * obtained earlier from getInitCallbacks keeps its old contents.
     */
    public List<InitCallback> initCallbacks = new ArrayList<>();
    public List<FeatureFlagsLoadedListener> featureFlagsLoadedListeners = new ArrayList<>();
    public List<PlotlineWidget.RefreshCallback> widgetsReadyCallbacks = new ArrayList<>();
    /**
     * Buffer of at most preInitEventsLimit entries in arrival order; once full, addPreInitEvent
     * drops the oldest entry for each new one.
     */
    public List<Pair<String, JSONObject>> preInitEvents = new ArrayList<>();
    public JSONObject preInitAttributes = new JSONObject();
    public final int preInitEventsLimit = 100;
    public IdentityManager identityManager = new IdentityManager();
    public FeatureFlagStore featureFlagStore;
    public String testUserToken = "";
    /**
     * getStudyShown reports this flag ORed with shouldDisablePlotline rather than the raw value.
     */
    public Boolean studyShown = false;
    public Boolean shouldEnableElementSearch = false;
    public Boolean shouldDisablePlotline = false;
    public Boolean shouldDetectOverlappingFragments = false;
    public Boolean shouldRegisterAttributesEvents = true;
    public Boolean shouldEnableFlows = true;
    public Boolean shouldEnableDebug = false;
    public Boolean shouldEnableDebugEvents = false;
    public Boolean shouldEnableImageFail = true;
    public String framework = "NATIVE";
    public long searchIntervalMillis = 1000;  // interval to run element search task at
    public long scrollIntervalMillis = 500;  // interval to run element search task at on scroll
    /**
     * Replaced on every trackPage call, with the previous inspector paused first; notifyScroll and
     * setShouldDisablePlotline act on whichever inspector is current.
     */
    public PageInspector elementSearchTask;
    public Boolean isTestUser = false;
    public DefaultAttributes defaultAttributes = new DefaultAttributes();
    public StyleConfig colorHandler = new StyleConfig();
    public String locale = "en";
    public EventsBatchUploader eventsBatchUploader;
    public DecisionTask decisionTask;
    public StudyStore studyStore = new StudyStore();
    public FlowStore flowStore = new FlowStore();
    public JourneyStore journeyStore = new JourneyStore();
    /**
     * Set by registerApplication or by the first init call; init skips its own setup whenever this
     * is already non-null.
     */
    public ActivityCallback activityCallback;
    public String currentPage = "";
    public PlotlineGlobals.CurrentPageListener currentPageListener = null;
    /**
     * This and the other name sets and maps below are replaced only by a non-null argument to
     * their setters, which store the given object itself.
     */
    public Set<String> events = new HashSet<>();
    public Set<String> attributes = new HashSet<>();
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    /**
     * Stays "NONE" until setsMetricEventsType receives a non-null value.
     */
    public String metricEventsType = "NONE";
    public Set<String> metricEvents = new HashSet<>();
    public Set<String> realtimeAttributes = new HashSet<>();
    public List<AttributeMonitor> attributeMonitors = new ArrayList<>();
    /**
     * Zero means no limit: hasExceededFlowsLimit then returns false and incrementSessionCount
     * leaves sessionCount untouched.
     */
    public int sessionLimit = 0;
    public int sessionCount = 0;
    public int studyLandscapeWidth = -1;
    public Set<String> storedEvents = new HashSet<>();
    public Set<String> storedAttributes = new HashSet<>();
    /**
     * Keyed by the pair (current page, element id), so the same element id on two pages gives two
     * separate entries.
     */
    public Map<Pair<String, String>, ComposeCoordinate> composeCoordinates = new HashMap<>();
    public Set<String> composeWidgets = new HashSet<>();
    public List<WidgetData> widgetsData = new ArrayList<>();
    public WidgetUpdateTask.WidgetsDataListener widgetsDataListener = null;
    public PlotlineEventsListener plotlineEventsListener = null;
    public PlotlineRedirectListener plotlineRedirectListener = null;
    public PlotlineRedirectUrlListener plotlineRedirectUrlListener = null;
    public JSONObject pageCaptureUsers = null;
    public int minVideoAnalyticsDuration = 0;
    public boolean shouldDisableBackPressedListener = false;
    public boolean shouldPassthroughBackClicked = true;
    public boolean shouldAllowConcurrentTriggers = false;
    public boolean shouldCheckAccessibilityNodeInfo = true;
    public boolean shouldDisableFragmentExclusion = false;
    /**
     * Concurrent maps allow reads and writes from several threads without external locking; both
     * are only exposed through getters here.
     */
    public ConcurrentHashMap<String, Pair<Long, Long>> loadTimeMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Double> preloadedHeights = new ConcurrentHashMap<>();

    public Plotline() {
    }

    /**
     * Fragments currently visible on the UI on the Activity currently active
     * @return List<Fragment> Fragments visible on screen
     */
    public List<Fragment> getCurrentFragments() {
        // Returns null, not an empty list, when no callback is registered or no activity is
        // resumed, so callers must check for null.
        if (activityCallback != null && activityCallback.getResumedActivity() != null) {
            return activityCallback.getCurrentFragments();
        }
        return null;
    }

    public Activity getResumedActivity() {
        // Same null rule as getCurrentFragments: null whenever there is no callback or no resumed
        // activity.
        if (activityCallback != null && activityCallback.getResumedActivity() != null) {
            return activityCallback.getResumedActivity();
        }
        return null;

    }

    public UserDatabase getDb() {
        return db;
    }

    public DecisionTask getDecisionTask() {
        return decisionTask;
    }

    /**
     * Builds the singleton on the first call; each later call returns that same object.
     */
    public static Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    public String getsLocale() {
        return locale;
    }

    /**
     * These three static lookups go straight to FeatureFlagStore's static methods and do not use
     * the featureFlagStore field set by setFeatureFlagStore.
     */
    public static Boolean isFeatureEnabled(String key) {
        return FeatureFlagStore.isEnabled(key);
    }

    public FeatureFlagStore getFeatureFlagStore() {
        return this.featureFlagStore;
    }

    public static String getFeatureFlag(String key) {
        return FeatureFlagStore.getFlag(key);
    }

    public static String getFeatureFlagPayload(String key) {
        return FeatureFlagStore.getPayload(key);
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    /**
     * Synchronized together with the null check, repeated or concurrent calls build at most one
     * database; later calls return without touching the existing one.
     */
    public synchronized void initializeDb(final Context context) {
        if (db != null) return;

        // The database may be instrumented, in which case statements go through SQLiteInstrumentation
        final Migration MIGRATION_1_2 = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // The cast to Object lets this check compile, since SQLiteDatabase is a final
                // class that does not implement SupportSQLiteDatabase.
                if ((Object) database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, "ALTER TABLE "
                            + "events"
                            + " ADD COLUMN timestamps TEXT");
                } else {
                    database.execSQL("ALTER TABLE "
                            + "events"
                            + " ADD COLUMN timestamps TEXT");
                }

                if ((Object) database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, "CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
                } else {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
                }
            }
        };

        // Schema step 2 to 3: creates init_data with an autoincrementing id.
        final Migration MIGRATION_2_3 = new Migration(2, 3) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                if ((Object) database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, "CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT)");
                } else {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT)");
                }
            }
        };

        // Schema step 3 to 4: creates storyview keyed by storyId and adds a properties column to
        // events.
        final Migration MIGRATION_3_4 = new Migration(3, 4) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                if ((Object) database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, "CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
                } else {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
                }

                if ((Object) database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, "ALTER TABLE "
                            + "events"
                            + " ADD COLUMN properties TEXT");
                } else {
                    database.execSQL("ALTER TABLE "
                            + "events"
                            + " ADD COLUMN properties TEXT");
                }
            }
        };

        // Schema step 4 to 5: SQLite's ALTER TABLE adds one column per statement, so ttl and
        // lastInitTime are added by two separate statements.
        final Migration MIGRATION_4_5 = new Migration(4, 5) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                if ((Object) database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, "ALTER TABLE `init_data` ADD COLUMN `ttl` INTEGER");
                } else {
                    database.execSQL("ALTER TABLE `init_data` ADD COLUMN `ttl` INTEGER");
                }
                if ((Object) database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, "ALTER TABLE `init_data` ADD COLUMN `lastInitTime` INTEGER");
                } else {
                    database.execSQL("ALTER TABLE `init_data` ADD COLUMN `lastInitTime` INTEGER");
                }
            }
        };

        // Schema step 5 to 6: creates stored_events with an autoincrementing eventId.
        final Migration MIGRATION_5_6 = new Migration(5, 6) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                if ((Object) database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, "CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
                } else {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
                }
            }
        };

        // Schema step 6 to 7: creates feature_flags keyed by featureFlagId.
        final Migration MIGRATION_6_7 = new Migration(6,7) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                if ((Object) database instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, "CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT PRIMARY KEY NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT)");
                } else {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT PRIMARY KEY NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT)");
                }
            }
        };

        // Room runs the registered migrations in a chain from the version on disk up to the
        // version UserDatabase declares; for example a version 3 file runs 3 to 4, 4 to 5, 5 to 6
        // and 6 to 7 in that order. The application context keeps the database from holding on to
        // an Activity. The file name is fixed, so changing it would open a fresh empty database
        // instead of migrating the existing one.
        db = Room.databaseBuilder(context.getApplicationContext(),
                UserDatabase.class, "event-db-4")
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .addMigrations(MIGRATION_6_7)
                .build();
    }

    /**
     * PUBLIC API
     */

    public static void registerApplication(Application application) {
        /**
         * Registers the Application, so that lifecycle operations can be detected
         * @param application The Application object
         */

        if(application != null){
            // Unregistering the previous callback first means repeated calls leave exactly one
            // callback receiving lifecycle events, rather than one per call.
            ActivityCallback previousCallback = Plotline.getInstance().activityCallback;
            if (previousCallback != null) {
                application.unregisterActivityLifecycleCallbacks(previousCallback);
            }
            // Always installs a new ActivityCallback, so whatever the previous one tracked is
            // dropped.
            Plotline.getInstance().activityCallback = new ActivityCallback();
            if (Plotline.getInstance().activityCallback != null) {
                application.registerActivityLifecycleCallbacks(Plotline.getInstance().activityCallback);
            }
        }
    }

    public static void init(Context context, String apiKey) {
        /**
         * Initializes the SDK with the given apiKey.
         * @param context ApplicationContext or the last active Activity. This is used to start the first survey
         * @param apiKey API key.
         */
        init(context, apiKey, "");
    }

    public static void init(Context context, String apiKey, String deviceId) {
        // Runs only when no callback exists yet, so after registerApplication, or on a second
        // init, this whole block is skipped.
        if (context != null && context.getApplicationContext() != null && Plotline.getInstance().activityCallback == null) {
            Plotline.getInstance().activityCallback = new ActivityCallback();
            Application application = (Application) context.getApplicationContext();
            // The activity behind the given context has already gone through its lifecycle
            // callbacks before registration, so it is reported by posting onActivityShown to the
            // main thread, which runs only after registration below has finished.
            Activity activity = Track.findActivity(context);
            if (activity != null && Plotline.getInstance().activityCallback != null) {
                try {
                    new Handler(Looper.getMainLooper()).post(() -> Plotline.getInstance().activityCallback.onActivityShown(activity));
                } catch (NullPointerException e) {
                    DebugHelper.logException(e);
                }
            }
            if (Plotline.getInstance().activityCallback != null) {
                application.registerActivityLifecycleCallbacks(Plotline.getInstance().activityCallback);
            }
        }

        // Runs on every init call, outside the guard above, and before Init.init because the user
        // id passed there is read from the IdentityManager.
        Plotline.getInstance().getIdentityManager().initialize(context, deviceId);

        // With a null context or null apiKey nothing is sent to Init.init, though the lifecycle
        // and identity steps above may still have run.
        if (context != null && apiKey != null) {
            so.plotline.insights.Init.init(context, apiKey, Plotline.getInstance().getIdentityManager().getUserId());
        }
    }

    public static void init(Context context, String apiKey, String deviceId, String endpoint) {
        /**
         * Initializes the SDK with the given apiKey. Allows to set custom endpoint for region.
         * @param context ApplicationContext or the last active Activity. This is used to start the first survey
         * @param apiKey API key.
         * @param endpoint optional endpoint to set
         */

        if (endpoint != null) {
            // Stored before delegating so Init.init already sees the custom endpoint; a null
            // endpoint keeps the current one.
            Plotline.getInstance().setEndpoint(endpoint);
        }

        init(context, apiKey, deviceId);
    }

    public static void initAnonymousUser(Context context, String apiKey) {
        /**
        * Initializes the SDK with the given apiKey for an anonymous user.
        * @param apiKey API key.
        * @param context ApplicationContext or the last active Activity. This is used to start the first survey
        */
        initAnonymousUser(context, apiKey, "");
    }


    public static void initAnonymousUser(Context context, String apiKey, String deviceId) {
        /**
         * Initializes the SDK with the given apiKey for an anonymous user, storing the given device id if not empty.
         * @param apiKey API key.
         * @param context ApplicationContext or the last active Activity. This is used to start the first survey
         */

        try {
            // A null deviceId throws here; the exception is logged and init still runs. A
            // non-empty id is written under the deviceId key, while init below is called with an
            // empty device id.
            if (!deviceId.isEmpty())
                ShapeTrim.putString(context, "deviceId", deviceId);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        init(context, apiKey);
    }

    /**
     * Stops the uploader, decision task and trigger tasks and pushes an empty widget list, but
     * unlike the overload taking a context it neither clears identity data nor queued
     * FutureCallbacks, and has no try block around the steps.
     */
    @Deprecated(forRemoval = true)
    public static void logout() {
        /**
         * Clears all context stashed after init. This should be called when user logs out. After this is called, call init again to reset data
         */
        Plotline.getInstance().setInitialized(false);
        EventsBatchUploader.shutdownGlobal();
        DecisionTask.shutdownDecisionTask();
        ActivityCallback.stopTriggerTasks();
        AsyncTaskRunner.executeTask(new WidgetUpdateTask(new JSONArray()));
    }

    public static void logout(Context context) {
        /**
         * Clears all context stashed after init. This should be called when user logs out. After this is called, call init again to reset data
         */

        try {
            // All steps share one try block, so an exception from an early step skips the later
            // ones, including clearing identity and future callbacks.
            Plotline.getInstance().setInitialized(false);
            EventsBatchUploader.shutdownGlobal();
            DecisionTask.shutdownDecisionTask();
            ActivityCallback.stopTriggerTasks();
            AsyncTaskRunner.executeTask(new WidgetUpdateTask(new JSONArray()));

            // Remove from id manager
            Plotline.getInstance().getIdentityManager().clear(context);

            // Delete future queued callbacks
            FutureCallback.clearAll(context);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * A null attributes object is ignored rather than forwarded to Identify.
     */
    public static void identify(JSONObject attributes) {
        /**
         * Sets the attributes for the user
         * @param attributes A JSONObject of attributes
         */
        if (attributes != null)
            Identify.identify(attributes);
    }

    @Deprecated(forRemoval = true)
    public static void setLocale(String locale) {
        /**
         * Sets the locale of the user
         * @param locale The locale of the user
         */
        if (locale != null)
            Plotline.getInstance().setsLocale(locale);
    }

    /**
     * Besides updating the in-memory locale and sending it as a user attribute through setsLocale,
     * this overload also stores it under the locale key; a null locale changes nothing.
     */
    public static void setLocale(Context context, String locale) {
        if (locale != null) {
            Plotline.getInstance().setsLocale(locale);
            ShapeTrim.putString(context, "locale", locale);
        }
    }

    /**
     * Callbacks beyond the fifteenth are dropped without notice; nothing here runs them, they are
     * read back through getInitCallbacks.
     */
    public void registerInitCallback(InitCallback callback) {
        try {
            /**
             * Used to perform an action on initialization.
             * At most 15 callbacks are kept.
             * @param callback The callback object, containing a run function
             */
            if (initCallbacks.size() < 15)
                initCallbacks.add(callback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void clearCallBacks() {
        /**
         * Empties the list of callbacks to be executed on init
         */
        initCallbacks = new ArrayList<>();
    }

    /**
     * Feature flag sync listener
     */

    public static void setOnFeatureFlagsLoadedListener(FeatureFlagsLoadedListener listener) {
        /**
         * Used to perform an action on initialization of feature flags
         * @param FeatureFlagsLoadedListener The callback object, containing a onLoaded() function
         */
        try {
            // Posting to the main looper makes the loaded check, the queuing and any immediate
            // onLoaded call happen on the main thread, even when called from the main thread
            // itself.
            new Handler(Looper.getMainLooper()).post(() -> whenFeatureFlagsLoaded(listener));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void whenFeatureFlagsLoaded(FeatureFlagsLoadedListener listener) {
        /**
         * Used to perform an action on initialization of feature flags
         * @param FeatureFlagsLoadedListener The callback object, containing a onLoaded() function
         */
        if (listener != null) {
            // If flags are already loaded the listener runs at once on the calling thread;
            // otherwise it is queued, with listeners beyond fifteen dropped. A null listener is
            // ignored.
            if (Plotline.getInstance().getIsFeatureFlagsLoaded()) {
                listener.onLoaded();
            } else if (Plotline.getInstance().featureFlagsLoadedListeners.size() < 15) {
                Plotline.getInstance().featureFlagsLoadedListeners.add(listener);
            }
        }
    }

    public void registerWidgetReadyCallback(PlotlineWidget.RefreshCallback callback) {
        /**
         * Used to perform an action when widgets have loaded from server
         * @param callback The callback object
         */
        try {
            // Only queued while not yet initialized; once initialized is true the callback is
            // neither queued nor run.
            if (!initialized)
                widgetsReadyCallbacks.add(callback);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void clearWidgetReadyCallBacks() {
        /**
         * Empties the list of callbacks to be executed on widget data loading
         */
        widgetsReadyCallbacks = new ArrayList<>();
    }

    public void addPreInitEvent(String eventName, JSONObject properties) {
        try {
            /**
             * Stores a event with its properties to be run when the initializer is called
             * @param eventName Name of the event
             * @param properties Properties of the event
             */

            Pair<String, JSONObject> event = new Pair<>(eventName, properties);

            // Example: with 100 events queued, the 101st removes index 0 and is appended, leaving
            // 100 with the oldest gone.
            if (preInitEvents.size() >= preInitEventsLimit)
                preInitEvents.remove(0);

            preInitEvents.add(event);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

    }

    public void clearPreInitEvents() {
        /**
         * Empties the list of pre init events to be executed on init
         */
        preInitEvents = new ArrayList<>();
    }

    public List<Pair<String, JSONObject>> getPreInitEvents() {
        // Returns a copy, so callers can iterate it while new events are added or the buffer is
        // cleared.
        return new ArrayList<>(preInitEvents);
    }

    public void addPreInitAttributes(JSONObject attributes) {
        /**
         * Merges attributes to be set when the initializer is called
         * @param attributes A keyed attributes object to be set
         */
        preInitAttributes = BackgroundUtils.mergeJson(preInitAttributes, attributes);
    }

    public JSONObject getPreInitAttributes() {
        // Returns the live object, unlike getPreInitEvents which returns a copy.
        return preInitAttributes;
    }

    public void clearPreInitAttributes() {
        /**
         * Clears pre init attributes set onto the object, usually when init is called
         */
        preInitAttributes = new JSONObject();
    }


    public static void enableAllCampaignTypes() {
        try {
            // Cleared in place, so a set already returned by getDisabledStepTypes also becomes
            // empty; an internal event with allStepTypes true is then logged.
            Plotline.getInstance().disabledStepTypes.clear();
            JSONObject prop = new JSONObject().put("allStepTypes", true);
            BackgroundUtils.logInternalEvent("Plotline Enabled", prop, new JSONObject());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }


    }

    public static Set<String> getDisabledStepTypes() {
        return Plotline.getInstance().disabledStepTypes;
    }

    /**
     * Each entry of activeStepTypes is added to the disabled set, and earlier entries stay, so
     * repeated calls accumulate until enableAllCampaignTypes clears them. A null array adds
     * nothing and logs no event.
     */
    public static void setDisabledStepTypes(String[] activeStepTypes) {
        try {
            if (activeStepTypes != null) {
                for (String step : activeStepTypes) {
                    Plotline.getInstance().disabledStepTypes.add(step);
                }
                JSONObject prop = new JSONObject().put("stepTypes", new JSONArray(activeStepTypes));
                BackgroundUtils.logInternalEvent("Plotline Disabled", prop, new JSONObject());
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }


    }


    /**
     * Developer tools
     *
     */

    public static boolean isPlotlineVisible() {
        // True while a study is shown or while the SDK is disabled, because it reads
        // getStudyShown.
        return Plotline.getInstance().getStudyShown();
    }

    public static void showMockStudy(Context context) {
        /**
         * Displays a mock study
         * @param context context used to find the current activity
         */
        List<QuestionModel> questions = QuestionModel.getMockQuestions();
        // Without an active activity the mock study is not shown and the method simply returns.
        Activity activity = Track.getActiveActivity(context);
        if (activity == null) return;
        StudyModal.create(activity, "mockStudy", questions, true, "Thanks for your input", false)
                .show();
    }

    public static void showStory(Context context, String storyId, String storyGroupId) {
        StoriesAdapter.loadWidgets(context, storyId, storyGroupId);
    }

    /**
     * Goes through setShouldEnableDebug, which also copies the flag into DebugHelper.debugEnabled.
     */
    public static void debug(boolean enableDebug) {
        Plotline.getInstance().setShouldEnableDebug(enableDebug);
    }

    public static void setFramework(String framework) {
        /**
         * Framework used for the app
         */
        if (framework != null) {
            Plotline.getInstance().setPlotlineFramework(framework);
        }
    }

    public void setPlotlineFramework(String framework) {
        this.framework = framework;
    }

    public String getFramework() {
        return framework;
    }

    public static void track(String eventName) {
        /**
         * Records a event of the user
         * @param eventName Name of the event
         */
        if (eventName != null) {
            // Each track overload silently drops a null event name and otherwise forwards to the
            // matching Track.trackEvent overload.
            Track.trackEvent(eventName);
        }
    }

    public static void track(String eventName, Context context) {
        /**
         * Records a event of the user
         * @param eventName Name of the event
         */
        if (eventName != null) {
            // The cast gives null a type, selecting the trackEvent overload that takes a
            // JSONObject.
            Track.trackEvent(eventName, (JSONObject) null, context);
        }
    }

    public static void track(String eventName, JSONObject properties) {
        /**
         * Records a event of the user
         * @param eventName Name of the event
         * @param properties Properties associated to the event
         */
        if (eventName != null) {
            Track.trackEvent(eventName, properties);
        }
    }

    public static void track(String eventName, JSONObject properties, Context context) {
        /**
         * Records a event of the user
         * @param eventName Name of the event
         * @param properties Properties associated to the event
         */
        if (eventName != null) {
            Track.trackEvent(eventName, properties, context);
        }
    }

    public static void trackPage(String pageName) {
        /**
         * Manually pass the current page for tracking Screen Journeys
         * @param pageName Name of page
         */
        if (pageName != null) {
            // Passes a null activity to the two-argument overload, which hands it on to
            // PageInspector.inspect.
            trackPage(pageName, null);
        }
    }

    public static void trackPage(String pageName, Activity activity) {
        /**
         * Manually pass the current page for tracking Screen Journeys
         * @param pageName Name of page
         */

        if (pageName != null) {
            // Manually tracked pages are prefixed with a:
            if (!pageName.startsWith("a:")) {
                // For example "Checkout" becomes "a:Checkout", while "a:Checkout" stays unchanged,
                // so a name passed twice is never prefixed twice.
                pageName = "a:".concat(pageName);
            }

            // Set before tracking and inspecting so the page listener fires first and compose
            // coordinates added afterwards are keyed by the new page.
            Plotline.getInstance().setCurrentPage(pageName);

            Plotline.track(pageName);

            if (Plotline.getInstance().elementSearchTask != null) {
                // The old inspector is paused before being replaced so it stops working on the
                // previous page.
                Plotline.getInstance().elementSearchTask.setPaused(true);
            }

            Plotline.getInstance().elementSearchTask = new PageInspector(pageName);
            Plotline.getInstance().elementSearchTask.inspect(activity);

            try {
                // getStudyShown is also true while disabled, so a PageShownRunnable is posted to
                // the main thread in that case as well.
                if (Plotline.getInstance().getStudyShown()) {
                    new Handler(Looper.getMainLooper()).post(new PageShownRunnable(pageName, 0));
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public static void validateFlowPage(String pageName) {
        try {
            // Stops trigger tasks when the current flow step has a non-empty journeyId and its
            // journeyPages list does not contain this page; with no step or a null page list
            // nothing happens.
            FlowStep step = PlotlineGlobals.getInstance().currentFlowStep;
            if (step != null && !step.journeyId.isEmpty()) {
                List<String> journey = step.journeyPages;
                if (journey != null) {
                    if (!journey.contains(pageName)) {
                        ActivityCallback.stopTriggerTasks();
                    }
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * PUBLIC API
     */
    public static void setWebView(WebView webView) {
        // Passing null detaches the bridge. A non-null WebView gets the bridge and its JS interface,
        // with no activity.
        if (webView != null) {
            PlotlineWebBridge.getInstance().initialize(webView, null);
            return;
        }
        PlotlineWebBridge.getInstance().setReady(false);
    }

    public static void setWebView(WebView webView, Activity activity) {
        // A null WebView is ignored here, whereas the one-argument overload uses null to mark the
        // bridge as not ready.
        if (webView != null) {
            PlotlineWebBridge.getInstance().initialize(webView, activity);
        }
    }

    public static void notifyActivityShown(Activity activity) {
        try {
            // Before registerApplication or init has set activityCallback this throws; the
            // exception is only logged, so the call does nothing.
            Plotline.getInstance().activityCallback.onActivityShown(activity);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

    }

    public static void notifyScroll() {
        /**
         * Notify of on scroll event on the activity. Called by custom scrollviews
         */
        if (Plotline.getInstance().elementSearchTask != null) {
            // Does nothing when no page has been tracked yet and so no inspector exists.
            Plotline.getInstance().elementSearchTask.onScrolled();
        }
    }

    public static void clearWidgetData(Context context) {
        PlotlineWidget.clearWidgetData(context);
    }

    public void setInitialized(Boolean initialized) {
        this.initialized = initialized;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    public Boolean getIsFeatureFlagsLoaded() {
        return featureFlagsLoaded;
    }

    public void setIsFeatureFlagsLoaded(Boolean loaded) {
        featureFlagsLoaded = loaded;
    }

    public List<InitCallback> getInitCallbacks() {
        return initCallbacks;
    }

    public List<FeatureFlagsLoadedListener> getFeatureFlagsLoadedListeners() {
        return featureFlagsLoadedListeners;
    }

    public void clearFeatureFlagsLoadedListeners() {
        try {
            featureFlagsLoadedListeners.clear();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<PlotlineWidget.RefreshCallback> getWidgetsReadyCallbacks() {
        return widgetsReadyCallbacks;
    }

    public void setIsTestUser(Boolean isTestUser) {
        this.isTestUser = isTestUser;
    }

    public Boolean getIsTestUser() {
        return isTestUser;
    }

    public String getIsTestUserHeader() {
        // Maps the test-user flag to the strings "yes" and "no".
        if (isTestUser) {
            return "yes";
        } else {
            return "no";
        }
    }

    public void setTestUserToken(String tut) {
        testUserToken = tut;
    }

    public String getTestUserToken() {
        return testUserToken;
    }


    public PageInspector getElementSearchTask() {
        return elementSearchTask;
    }

    public void setDecisionScheduler(DecisionTask decisionTask) {
        this.decisionTask = decisionTask;
    }

    public void setEventsBatchUploader(EventsBatchUploader eventsBatchUploader) {
        this.eventsBatchUploader = eventsBatchUploader;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return eventsBatchUploader;
    }

    public void setsLocale(String locale) {
        this.locale = locale;
        // Also sends the locale to identify as a locale attribute; a JSONException from building
        // that object is ignored and the field is still set.
        try {
            Plotline.identify(new JSONObject().put("locale", locale));
        } catch (JSONException ignored) {
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setsMetricEventsType(String type) {
        // A null type is ignored and the previous value kept.
        if (type != null) {
            this.metricEventsType = type;
        }
    }

    public String getMetricEventsType() {
        return metricEventsType;
    }

    public void setEvents(Set<String> events) {
        if (events != null) {
            // Stores the given set itself, so later changes by the caller show up here.
            this.events = events;
        }
    }

    public Set<String> getEvents() {
        return events;
    }

    public void setAttributes(Set<String> attributes) {
        if (attributes != null) {
            this.attributes = attributes;
        }
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap) {
        if (compositeCodeEventsMap != null) {
            this.compositeCodeEventsMap = compositeCodeEventsMap;
        }
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public void setsMetricEvents(Set<String> metricEvents) {
        if (metricEvents != null) {
            this.metricEvents = metricEvents;
        }
    }

    public Set<String> getMetricEvents() {
        return metricEvents;
    }

    public void setsRealtimeAttributes(Set<String> rt) {
        if (rt != null) {
            this.realtimeAttributes = rt;
        }
    }

    public Set<String> getRealtimeAttributes() {
        return realtimeAttributes;
    }

    public List<AttributeMonitor> getAttributeMonitors() {
        return attributeMonitors;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }



    public static void setColor(JSONObject colorPalette) {
        if (colorPalette != null) {
            // A null palette is ignored; otherwise colorHandler parses it.
            Plotline.getInstance().colorHandler.parseConfig(colorPalette);
        }
    }

    public void setDefaultAttributes(String propertyID, String userID,
                                     String sessionID, String first_source, String language) {
        // Writes all five values into the same DefaultAttributes object, one setter each.
        getDefaultAttributes().setPropertyId(propertyID);
        getDefaultAttributes().setUserId(userID);
        getDefaultAttributes().setSessionId(sessionID);
        getDefaultAttributes().setFirstSource(first_source);
        getDefaultAttributes().setLanguage(language);
    }

    public DefaultAttributes getDefaultAttributes() {
        return defaultAttributes;
    }

    public void setSessionLimit(int sessionLimit) {
        this.sessionLimit = sessionLimit;
    }

    public boolean hasExceededFlowsLimit() {
        try {
            // Example: with sessionLimit 3, after three incrementSessionCount calls sessionCount
            // is 3 and 3 >= 3 returns true; with sessionLimit 0 this always returns false.
            if (sessionLimit != 0) {
                if (sessionCount >= sessionLimit) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void incrementSessionCount() {
        try {
            // Counts only while a limit is set, so sessions during a zero limit never count toward
            // a limit set later.
            if (sessionLimit != 0) {
                sessionCount++;
                DebugHelper.log("Incremented Session Count:" + sessionCount);
            }
        } catch (Exception ignored) {
        }
    }

    public void resetSessionCount() {
        // Resets only the count; sessionLimit keeps its value.
        sessionCount = 0;
    }

    public void setStoredEvents(Set<String> storedEvents) {
        if (storedEvents != null) {
            this.storedEvents = storedEvents;
        }
    }

    public Set<String> getStoredEvents() {
        return storedEvents;
    }

    public void setStoredAttributes(Set<String> storedAttributes) {
        if (storedAttributes != null) {
            this.storedAttributes = storedAttributes;
        }
    }

    public Set<String> getStoredAttributes() {
        return storedAttributes;
    }

    public void setSearchIntervalMillis(long millis) {
        this.searchIntervalMillis = millis;
    }

    public long getSearchIntervalMillis() {
        return this.searchIntervalMillis;
    }

    public void setScrollIntervalMillis(long millis) {
        this.scrollIntervalMillis = millis;
    }

    public long getScrollIntervalMillis() {
        return this.scrollIntervalMillis;
    }

    public ActivityCallback getActivityCallback() {
        return activityCallback;
    }

    public Boolean getShouldEnableFlows() {
        return shouldEnableFlows;
    }

    public void setShouldEnableFlows(Boolean shouldEnableFlows) {
        this.shouldEnableFlows = shouldEnableFlows;
    }

    public String getCurrentPage() {
        return this.currentPage;
    }

    public void setCurrentPage(String pageKey) {
        // The listener is called synchronously on the caller's thread for every set, even when the
        // page name has not changed.
        this.currentPage = pageKey;
        if (this.currentPageListener != null) {
            this.currentPageListener.onPageChanged(pageKey);
        }
    }

    public void setCurrentPageListener(PlotlineGlobals.CurrentPageListener listener) {
        this.currentPageListener = listener;
    }

    public Boolean shouldRegisterAttributesEvents() {
        return shouldRegisterAttributesEvents;
    }

    public void setShouldRegisterAttributesEvents(Boolean shouldRegister) {
        this.shouldRegisterAttributesEvents = shouldRegister;
    }

    public boolean getShouldEnableDebug() {
        return shouldEnableDebug;
    }

    public void setShouldEnableDebug(boolean shouldEnableDebug) {
        // Copied into DebugHelper.debugEnabled as well, so both stay in step only when changed
        // through this setter.
        this.shouldEnableDebug = shouldEnableDebug;
        DebugHelper.debugEnabled = shouldEnableDebug;
    }

    public boolean getShouldEnableDebugEvents() {
        return shouldEnableDebugEvents;
    }

    public void setShouldEnableDebugEvents(boolean shouldEnableDebugEvents) {
        // Copied into DebugHelper.debugEventsEnabled in the same way.
        this.shouldEnableDebugEvents = shouldEnableDebugEvents;
        DebugHelper.debugEventsEnabled = shouldEnableDebugEvents;
    }

    public boolean getShouldEnableImageFail() {
        return shouldEnableImageFail;
    }

    public void setShouldEnableImageFail(boolean shouldEnableImageFail) {
        this.shouldEnableImageFail = shouldEnableImageFail;
    }

    public Boolean getStudyShown() {
        // Example: studyShown false with shouldDisablePlotline true still returns true.
        return this.studyShown || this.shouldDisablePlotline;
    }

    public Boolean getShouldDetectOverlappingFragments() {
        return this.shouldDetectOverlappingFragments;
    }

    public Boolean getShouldDisablePlotline() {
        return this.shouldDisablePlotline;
    }

    public static void setShouldDisablePlotline(Boolean shouldDisablePlotline) {
        try {
            // A null argument throws on unboxing in the check below; the exception is logged after
            // the field has already been set to null.
            Plotline.getInstance().shouldDisablePlotline = shouldDisablePlotline;
            if (shouldDisablePlotline) {
                // Disabling stops trigger tasks and clears the current inspector's handled state
                // before logging the internal disabled event; enabling only logs the internal
                // enabled event.
                ActivityCallback.stopTriggerTasks();
                if (Plotline.getInstance().getElementSearchTask() != null) {
                    Plotline.getInstance().getElementSearchTask().clearHandled();
                }
                BackgroundUtils.logInternalEvent("Plotline Disabled", new JSONObject(), new JSONObject());
            } else {
                BackgroundUtils.logInternalEvent("Plotline Enabled", new JSONObject(), new JSONObject());
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void setFeatureFlagStore(FeatureFlagStore featureFlagStore) {
        this.featureFlagStore = featureFlagStore;
    }

    public PlotlineEventsListener getPlotlineEventListener() {
        // These listener getters read through getInstance() rather than this, so they return the
        // singleton's listeners.
        return getInstance().plotlineEventsListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return getInstance().plotlineRedirectListener;
    }

    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener plotlineRedirectUrlListener) {
        getInstance().plotlineRedirectUrlListener = plotlineRedirectUrlListener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return getInstance().plotlineRedirectUrlListener;
    }

    public void setPageCaptureUsers(JSONObject pageCaptureUsers) {
        this.pageCaptureUsers = pageCaptureUsers;
    }

    public JSONObject getPageCaptureUsers() {
        return this.pageCaptureUsers;
    }

    public int getMinVideoAnalyticsDuration() {
        return minVideoAnalyticsDuration;
    }
    public void setMinVideoAnalyticsDuration(int seconds) {
        minVideoAnalyticsDuration = seconds;
    }

    public boolean getShouldDisableBackPressedListener () {
        return shouldDisableBackPressedListener;
    }

    public boolean getShouldPassthroughBackClicked () {
        return shouldPassthroughBackClicked;
    }

    public Boolean getShouldAllowConcurrentTriggers () {
        return shouldAllowConcurrentTriggers;
    }

    public void setShouldAllowConcurrentTriggers (Boolean allowMultipleTriggers) {
        shouldAllowConcurrentTriggers = allowMultipleTriggers;
    }

    public boolean getShouldCheckAccessibilityNodeInfo () {
        return shouldCheckAccessibilityNodeInfo;
    }

    public void setShouldCheckAccessibilityNodeInfo (boolean check) {
        shouldCheckAccessibilityNodeInfo = check;
    }

    public boolean getShouldDisableFragmentExclusion () {
        return shouldDisableFragmentExclusion;
    }

    public void setShouldDisableFragmentExclusion (boolean disableExclusion) {
        shouldDisableFragmentExclusion = disableExclusion;
    }

    public ConcurrentHashMap<String, Pair<Long, Long>> getLoadTimeMap() {
        return loadTimeMap;
    }

    public static void setShouldDetectOverlappingFragments(boolean enable) {
        getInstance().shouldDetectOverlappingFragments = enable;
    }

    public void setStudyShown(Boolean studyShown) {
        this.studyShown = studyShown;
    }

    public int getStudyLandscapeWidth() {
        return studyLandscapeWidth;
    }

    public void setStudyLandscapeWidth(int width) {
        studyLandscapeWidth = width;
    }

    public static void addComposeCoordinates(String elementId, RectF coordinates) {
        // Uses an empty item id for elements that are not items in a list.
        addComposeCoordinates(elementId, "", coordinates);
    }

    public static void addComposeCoordinates(String elementId, String itemId, RectF coordinates) {
        try {
            // Ignored while disabled; each call overwrites the entry for the same page and element
            // and stamps it with the current time.
            if (!Plotline.getInstance().getShouldDisablePlotline()) {
                Plotline.getInstance().getComposeCoordinates().put(new Pair<>(Plotline.getInstance().getCurrentPage(), elementId), new ComposeCoordinate(itemId, coordinates, System.currentTimeMillis()));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public Map<Pair<String, String>, ComposeCoordinate> getComposeCoordinates() {
        return composeCoordinates;
    }

    public static void removeComposeCoordinates(String elementId) {
        // Removal uses the current page, so if the page has changed since the coordinates were
        // added, the entry under the old page stays.
        Plotline.getInstance().getComposeCoordinates().remove(new Pair<>(Plotline.getInstance().getCurrentPage(), elementId));
    }
    public static void addComposeWidget(String elementId) {
        // A set, so adding the same element id twice keeps one entry.
        Plotline.getInstance().getComposeWidgets().add(elementId);
    }

    public Set<String> getComposeWidgets() {
        return composeWidgets;
    }

    public List<WidgetData> getWidgetsData() {
        return widgetsData;
    }

    public void setWidgetsData(List<WidgetData> widgetsData) {
        // Stores the given list itself rather than a copy.
        this.widgetsData = widgetsData;
    }

    public WidgetUpdateTask.WidgetsDataListener getWidgetsDataListener() {
        return widgetsDataListener;
    }

    public void setWidgetsDataListener(WidgetUpdateTask.WidgetsDataListener listener) {
        this.widgetsDataListener = listener;
    }

    public static void setPlotlineEventsListener(PlotlineEventsListener plotlineEventsListener) {
        getInstance().plotlineEventsListener = plotlineEventsListener;
    }

    public static void setPlotlineRedirectListener(PlotlineRedirectListener plotlineRedirectListener) {
        getInstance().plotlineRedirectListener = plotlineRedirectListener;
    }

    public static void setShouldPassthroughBackClicked(boolean passthrough) {
        // Static setters write straight into the singleton's public fields, which the instance
        // getters above read.
        getInstance().shouldPassthroughBackClicked = passthrough;
    }

    public static void setShouldDisableBackPressedListener(boolean disableBackPressedListener) {
        getInstance().shouldDisableBackPressedListener = disableBackPressedListener;
    }

    public ConcurrentHashMap<String, Double> getPreloadedHeights() {
        return preloadedHeights;
    }
}
