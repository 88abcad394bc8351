package so.plotline.insights.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.Room;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's Room database, as Room builds it from UserDatabase_Impl, on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
    private UserDatabase db;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        db = Room.databaseBuilder(context, UserDatabase.class, "event-db-4").allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void opensAtVersion7WithEveryTable() {
        assertEquals(7, db.getOpenHelper().getWritableDatabase().getVersion());
        assertTrue(db.featureFlagDao().getAll().isEmpty());
        assertNull(db.initDataDao().getLatest());
    }

    @Test
    public void storedEventsAreReadOldestFirstInBatchesAndDeletedByIds() {
        EventDao2 store = db.storedEventDao();
        for (long t : new long[]{30, 10, 20}) {
            StoredEvent e = new StoredEvent();
            e.eventName = "e" + t;
            e.eventProperties = "{}";
            e.timestamp = t;
            store.insert(e);
        }
        List<StoredEvent> batch = store.getOldestEvents(2);
        assertEquals(Arrays.asList("e10", "e20"), names(batch));

        List<Integer> ids = new ArrayList<>();
        for (StoredEvent e : batch) ids.add(e.eventId);
        store.deleteEvents(ids);
        assertEquals(Arrays.asList("e30"), names(store.getOldestEvents(10)));
    }

    @Test
    public void attributesAndEventCountsAreStoredAndUpdated() {
        Attribute plan = new Attribute();
        plan.attributeName = "plan";
        plan.attributeValue = "free";
        db.attributeDao().insert(plan);
        db.attributeDao().updateValue("plan", "pro");
        assertEquals("pro", db.attributeDao().findByName("plan").attributeValue);
        assertEquals(1, db.attributeDao().findByNames(Arrays.asList("plan", "city")).size());

        Event2 event = new Event2();
        event.eventName = "purchase";
        event.count = 1;
        event.firstUsed = 5L;
        db.eventDao().insert(event);
        db.eventDao().updateEvent("purchase", 2, 9L, "[5,9]", "{\"a\":\"1\"}");
        Event2 read = db.eventDao().findByName("purchase");
        assertEquals(Integer.valueOf(2), read.count);
        assertEquals(Long.valueOf(5), read.firstUsed);
        assertEquals(Long.valueOf(9), read.lastUsed);
        assertEquals("[5,9]", read.timestamps);
    }

    @Test
    public void widgetDataAndStoryViewsAreStoredAndReadBack() {
        WidgetData widget = new WidgetData();
        widget.clientElementId = "home";
        widget.widgetData = "{\"x\":1}";
        widget.lastUpdated = 3L;
        db.widgetDataDao().insert(widget);
        assertEquals("{\"x\":1}", db.widgetDataDao().findByClientElementId("home").widgetData);
        db.widgetDataDao().deleteAll();
        assertTrue(db.widgetDataDao().getAll().isEmpty());

        StoryView view = new StoryView();
        view.storyId = "s1";
        view.lastViewedSlideIndex = 0;
        db.storyViewDao().insertStoryViews(view);
        db.storyViewDao().updateLastViewed("s1", 2, 7L);
        StoryView read = db.storyViewDao().getStoryViewsByIds(Arrays.asList("s1", "s2")).get(0);
        assertEquals(Integer.valueOf(2), read.lastViewedSlideIndex);
        assertEquals(Long.valueOf(7), read.lastUpdated);
    }

    private static List<String> names(List<StoredEvent> events) {
        List<String> names = new ArrayList<>();
        for (StoredEvent e : events) names.add(e.eventName);
        return names;
    }
}
