/*
 * Opens the SDK's Room database under the same file name, with main-thread queries allowed so DAOs
 * can be called straight from the test, and closes it after each test. Checks that a new file
 * opens at version 7 with empty tables, that stored events come back oldest first in batches and
 * are deleted by id, and that an attribute value can be changed in place and looked up by a list
 * of names.
 */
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

/**
 * The SDK's Room database, as Room builds it from UserDatabase_Impl, on Robolectric's SQLite: a new
 * file, and the DAO rules that the tasks of DatabaseTasksTest do not reach.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
    private UserDatabase db;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        // allowMainThreadQueries lets these tests call DAOs directly, where DatabaseTasksTest
        // moves every call off the main thread.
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
        StoredEventDao store = db.storedEventDao();
        // Inserted as 30, 10, 20, so a batch of e10 and e20 proves ordering by timestamp, not by
        // insertion.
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
        // The ids come from rows read back, so they are the ones the database assigned.
        for (StoredEvent e : batch) ids.add(e.eventId);
        store.deleteEvents(ids);
        assertEquals(Arrays.asList("e30"), names(store.getOldestEvents(10)));
    }

    @Test
    public void aStoredAttributeIsUpdatedInPlace() {
        Attribute plan = new Attribute();
        plan.attributeName = "plan";
        plan.attributeValue = "free";
        db.attributeDao().insert(plan);
        // Changes the stored row's value; the find below reads it back.
        db.attributeDao().updateValue("plan", "pro");
        assertEquals("pro", db.attributeDao().findByName("plan").attributeValue);
        // Of the two names only plan is stored, so one row comes back.
        assertEquals(1, db.attributeDao().findByNames(Arrays.asList("plan", "city")).size());
    }

    private static List<String> names(List<StoredEvent> events) {
        List<String> names = new ArrayList<>();
        for (StoredEvent e : events) names.add(e.eventName);
        return names;
    }
}
