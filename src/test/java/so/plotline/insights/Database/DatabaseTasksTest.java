/*
 * Exercises the SDK's Room database as Plotline opens it, and the code that works on it. That
 * covers the event, widget and identify tasks, the batch uploader against a BackendServer, and the
 * logout clear. Each test nulls the Plotline singleton so getInstance builds a new one, then calls
 * initializeDb. AsyncTasks go through run, which waits for the result and then idles the main
 * looper so their callbacks have run. Database reads and writes go through bg on one background
 * thread. tearDown closes the database and nulls the singleton again, so no open file or setting
 * carries into the next test.
 */
package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import plotline.backend.BackendServer;
import so.plotline.insights.Identify;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;

/** The SDK's database as Plotline builds it, and the tasks and uploader that work on it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTasksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Plotline plotline;

    @Before
    public void setUp() {
        // A fresh instance keeps the previous test's database, endpoint and API key out of this
        // one.
        Plotline.instance = null;
        plotline = Plotline.getInstance();
    }

    @After
    public void tearDown() {
        // Queued calls may finish, but no new ones are taken.
        background.shutdown();
        if (plotline.getDb() != null) plotline.getDb().close();
        Plotline.instance = null;
    }

    /**
     * One thread, so bg calls run one at a time in the order submitted.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    /** Room refuses queries on the main thread: the test reads and writes off it, as the SDK does. */
    private <T> T bg(Callable<T> call) throws Exception {
        // An exception thrown by the call comes back wrapped in an ExecutionException, and a call
        // still running after 10 seconds fails the test.
        return background.submit(call).get(10, TimeUnit.SECONDS);
    }

    private static <T> T run(AsyncTask<Void, Void, T> task) throws Exception {
        // The background work runs off the main thread and get blocks on it. The completion
        // callback is posted to the main looper, which under Robolectric runs only when idled,
        // hence the idle before returning.
        task.execute();
        T result = task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void aVersion1FileMigratesToVersion7AndKeepsItsRows() throws Exception {
        // The schema before migration 1->2: the event counts and the attributes.
        File file = context.getDatabasePath("event-db-4");
        // The databases folder may not exist yet, and openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        // The same file name the SDK's Room database uses, so initializeDb opens this file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `events` (`eventName` TEXT NOT NULL, `count` INTEGER, `first_used` INTEGER, `last_used` INTEGER, PRIMARY KEY(`eventName`))");
        old.execSQL("CREATE TABLE `attributes` (`attributeName` TEXT NOT NULL, `attribute_value` TEXT, PRIMARY KEY(`attributeName`))");
        old.execSQL("INSERT INTO attributes VALUES (?, ?)", new Object[]{"plan", "pro"});
        old.execSQL("INSERT INTO events (eventName, count) VALUES (?, ?)", new Object[]{"open", 3});
        // Version 1 makes Room run every migration from 1 up to 7 when the SDK opens the file.
        old.setVersion(1);
        old.close();

        plotline.initializeDb(context);
        UserDatabase db = plotline.getDb();

        assertEquals(7, (int) bg(() -> db.getOpenHelper().getWritableDatabase().getVersion()));
        // Rows written at version 1 still being there shows the file was migrated, not recreated.
        assertEquals("pro", bg(() -> db.attributeDao().findByName("plan").attributeValue));
        assertEquals(Integer.valueOf(3), bg(() -> db.eventDao().findByName("open").count));
        // The version 1 schema had no feature-flag table, so inserting and reading one back shows
        // the migrations created it with inTargetGroup.
        FeatureFlagData flag = new FeatureFlagData();
        flag.featureFlagId = "f1";
        flag.inTargetGroup = true;
        assertTrue(bg(() -> {
            db.featureFlagDao().insert(flag);
            return db.featureFlagDao().getAll().get(0).inTargetGroup;
        }));
    }

    @Test
    public void trackedEventsAreCountedUnderEachName() throws Exception {
        plotline.initializeDb(context);
        HashSet<String> names = new HashSet<>(Arrays.asList("buy", "buy_big"));
        // Counted under both names in the set: buy becomes 1 and buy_big becomes 1.
        run(new TrackEventTask("buy", names, new JSONObject().put("amount", "5")));
        // Only buy again, with null properties: buy goes to 2 with two timestamps and properties
        // "{}", while buy_big stays at 1.
        run(new TrackEventTask("buy", new HashSet<>(Arrays.asList("buy")), null));

        Event buy = bg(() -> plotline.getDb().eventDao().findByName("buy"));
        assertEquals(Integer.valueOf(2), buy.count);
        assertEquals(2, new JSONArray(buy.timestamps).length());
        assertEquals("{}", buy.properties);
        assertEquals(Integer.valueOf(1), bg(() -> plotline.getDb().eventDao().findByName("buy_big").count));
    }

    @Test
    public void identifiedAttributesAreStoredAndWatchersToldOfTheirKeys() throws Exception {
        plotline.initializeDb(context);
        // Initialized, with an endpoint other than a test server's, so identify runs its full
        // path.
        plotline.setInitialized(true);
        plotline.setEndpoint("http://127.0.0.1:9");
        AtomicReference<Map<String, String>> seen = new AtomicReference<>();
        // The first monitor watches plan and city, the second only age. identify sends plan and
        // lang, so the first is told only {plan: pro} and the second is never called.
        AttributeMonitor.register(new AttributeMonitor(Arrays.asList("plan", "city"), seen::set));
        AtomicReference<Map<String, String>> unrelated = new AtomicReference<>();
        AttributeMonitor.register(new AttributeMonitor(Arrays.asList("age"), unrelated::set));

        Identify.identify(new JSONObject().put("plan", "pro").put("lang", "en"));
        // Waits for an empty task queued after identify's work; the checks below rely on that work
        // having finished by then.
        Identify.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);

        assertEquals(Map.of("plan", "pro"), seen.get());
        assertNull(unrelated.get());
        assertEquals("pro", bg(() -> plotline.getDb().attributeDao().findByName("plan").attributeValue));
    }

    @Test
    public void widgetDataIsStoredReplacedAndReadPerWidget() throws Exception {
        plotline.initializeDb(context);
        AtomicReference<List<WidgetData>> told = new AtomicReference<>();
        plotline.setWidgetsDataListener(told::set);
        JSONObject home = new JSONObject().put("elementId", "home").put("widgetId", "w1");
        JSONObject cart = new JSONObject().put("elementId", "cart").put("widgetId", "w2");

        // Two widgets: the listener gets both and getWidgetsData holds both.
        run(new WidgetUpdateTask(new JSONArray().put(home).put(cart)));
        assertEquals(2, told.get().size());
        assertEquals(2, plotline.getWidgetsData().size());

        // With only home set to w3 and these two flags, cart keeps w2, as the reads below show.
        run(new WidgetUpdateTask(new JSONArray().put(new JSONObject().put("elementId", "home").put("widgetId", "w3")), true, true));
        AtomicReference<StoriesWidget> read = new AtomicReference<>();
        run(new WidgetDataTask(context, "home", read::set));
        assertEquals("w3", read.get().widgetId);
        run(new WidgetDataTask(context, "cart", read::set));
        assertEquals("w2", read.get().widgetId);

        // An empty array clears everything, so reading home then passes null.
        run(new WidgetUpdateTask(new JSONArray()));
        assertTrue(plotline.getWidgetsData().isEmpty());
        run(new WidgetDataTask(context, "home", read::set));
        assertNull(read.get());
    }

    @Test
    public void eventsAreUploadedInBatchesAndKeptWhileTheServerIsDown() throws Exception {
        plotline.initializeDb(context);
        // The path is relative to the working directory; the API key is read from the same data
        // the server is started with.
        File data = new File("stubs/plotline/backend/plotline-backend.json");
        BackendServer server = new BackendServer(0, data);
        server.start();
        plotline.setApiKey(new JSONObject(new String(java.nio.file.Files.readAllBytes(data.toPath()), "UTF-8")).getString("apiKey"));
        // The run below shows a batch size of 2: of three stored events, one upload sends two and
        // leaves one.
        EventsBatchUploader uploader = new EventsBatchUploader(2, 60);
        // The test runs the uploads itself instead of the periodic flush.
        uploader.scheduler.shutdownNow();
        try {
            for (String name : new String[]{"a", "b", "c"}) {
                MetricEvent event = new MetricEvent(
                        new JSONObject().put("eventName", name).put("properties", new JSONObject().put("n", name)));
                // storeEvent writes through Room, so it runs on the background thread.
                bg(() -> { uploader.storeEvent(event); return null; });
            }
            // With this endpoint the upload fails, and all three rows are kept.
            plotline.setEndpoint("http://127.0.0.1:9");
            bg(() -> { uploader.uploadBatch(); return null; });
            assertEquals(3, bg(() -> plotline.getDb().storedEventDao().getOldestEvents(10)).size());

            // Against the real server one upload takes the two oldest and deletes them, leaving
            // one.
            plotline.setEndpoint(server.endpoint());
            bg(() -> { uploader.uploadBatch(); return null; });
            assertEquals(2, server.events().length());
            List<StoredEvent> left = bg(() -> plotline.getDb().storedEventDao().getOldestEvents(10));
            assertEquals(1, left.size());
            // The uploaded rows are deleted: the one left is not among them.
            HashSet<String> uploaded = new HashSet<>(Arrays.asList(
                    server.events().getJSONObject(0).getString("eventName"), server.events().getJSONObject(1).getString("eventName")));
            uploaded.add(left.get(0).eventName);
            // The three names form a set, so a repeated name among the two uploads and the row
            // left would make it smaller than {a, b, c} and fail.
            assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), uploaded);
        } finally {
            // In finally, so a failed assertion still stops the uploader and frees the server's
            // port.
            uploader.shutdown();
            server.stop();
        }
    }

    @Test
    public void logoutClearsWhatWasStoredForTheUser() throws Exception {
        plotline.initializeDb(context);
        run(new TrackEventTask("buy", new HashSet<>(Arrays.asList("buy")), null));

        // clearAll returns a future; waiting on it makes sure the clear is done before the read.
        FutureCallback.clearAll(context).get(10, TimeUnit.SECONDS);

        assertNull(bg(() -> plotline.getDb().eventDao().findByName("buy")));
    }
}
