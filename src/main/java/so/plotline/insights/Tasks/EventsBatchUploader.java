/*
 * Buffers analytics events in the local database and uploads them in batches. Callers hand events
 * to enqueueEvent, which stores them on a single worker thread. A one-thread scheduler started by
 * the constructor then periodically reads the oldest rows, posts them as one JSON array, and
 * deletes exactly those rows only after the upload callback reports success. A shared
 * ReentrantLock serializes storing and uploading across the two threads, so only one batch is in
 * flight at a time and a scheduled run and flushAsync cannot send the same rows concurrently.
 */
package so.plotline.insights.Tasks;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.StoredEventDao;
import so.plotline.insights.Database.StoredEvent;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.ApiCallback;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;

@Instrumented
public class EventsBatchUploader {

    /**
     * Upper bound on rows read per upload; each run sends one batch at most, so extra events wait
     * for later runs.
     */
    public final int maxEventsBatch;
    /**
     * Seconds between the end of one scheduled upload and the start of the next; it must be
     * positive or scheduling fails (see scheduleFlush).
     */
    public final int maxWaitSeconds;
    public final ExecutorService executor;
    public StoredEventDao eventStore;
    public final ScheduledExecutorService scheduler;
    /**
     * Guards both inserting and uploading, which run on different threads (the executor and the
     * scheduler). An upload holds it for the whole network wait, so queued inserts stall until the
     * batch finishes.
     */
    public final ReentrantLock lock;

    public EventsBatchUploader(int maxEventsBatch, int maxEventsWaitTime) {
        this.maxEventsBatch = maxEventsBatch;
        this.maxWaitSeconds = maxEventsWaitTime;
        this.lock = new ReentrantLock();
        scheduler = Executors.newScheduledThreadPool(1);
        this.executor = Executors.newSingleThreadExecutor();
        // The DAO is fetched once here, so Plotline's singleton and its database must be ready
        // before an uploader is constructed.
        eventStore = Plotline.getInstance().getDb().storedEventDao();
        DebugHelper.log("Events Batch Uploader initialized with maxEventsBatch: " + maxEventsBatch + " and maxEventsWaitTime: " + maxEventsWaitTime);
        // Starting the schedule in the constructor means the first upload runs 5 seconds after
        // creation even if no flush is ever requested.
        scheduleFlush();
    }

    public static void addEventFor(EventsBatchUploader uploader, MetricEvent event) {
        uploader.addEventLocked(event);
    }

    public static void uploadPendingFor(EventsBatchUploader uploader) {
        uploader.uploadPending();
    }

    public static void flushEventsFor(EventsBatchUploader uploader) {
        uploader.flushEvents();
    }

    /**
     * When no uploader is registered on the Plotline singleton, the event is silently dropped.
     */
    public static void addEventGlobal(MetricEvent event) {
        if (Plotline.getInstance().getEventsBatchUploader() != null) {
            Plotline.getInstance().getEventsBatchUploader().enqueueEvent(event);
        }
    }

    private void addEventLocked(MetricEvent event) {
        lock.lock();
        DebugHelper.log("Event added: " + event.name);
        try {
            storeEvent(event);
        } finally {
            lock.unlock();
        }
    }

    public static void shutdownGlobal() {
        if (Plotline.getInstance().getEventsBatchUploader() != null) {
            try {
                Plotline.getInstance().getEventsBatchUploader().shutdown();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * shutdown() lets already queued store and upload tasks finish but rejects new ones. Later
     * enqueueEvent or flushAsync calls get a RejectedExecutionException, which they catch and log,
     * so those events are never stored.
     */
    public void shutdown() {
        scheduler.shutdown();
        executor.shutdown();
    }


    private void uploadPending() {
        lock.lock();
        try {
            uploadBatch();
        } catch (Exception e) {
            DebugHelper.logException(e);
        } finally {
            lock.unlock();
        }
    }

    public void flushAsync() {
        try {
            executor.execute(() -> flushEventsFor(this));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void enqueueEvent(MetricEvent event) {
        try {
            // Storing runs on the single-thread executor, off the caller's thread, so events are
            // inserted in the order enqueueEvent was called.
            executor.execute(() -> {
                addEventFor(this, event);
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void storeEvent(MetricEvent event) {
        try {
            StoredEvent entity = new StoredEvent();
            entity.eventName = event.name;
            JSONObject props = event.properties;
            // A null properties object throws here; the catch only logs it, so the event is not
            // stored.
            entity.eventProperties = props.toString();
            // The timestamp is taken when the row is written, not when the event happened, so any
            // queue delay on the executor shifts it.
            entity.timestamp = System.currentTimeMillis();
            eventStore.insert(new StoredEvent[]{entity});
        } catch(Exception e) {
            DebugHelper.logException(e);
        }
    }

    private void flushEvents() {
        lock.lock();
        DebugHelper.log("Flushing Events");
        try {
            uploadBatch();
        } finally {
            lock.unlock();
        }
    }

    public final void uploadBatch() {
        try {
            // Only the maxEventsBatch oldest rows are read. For example, with a batch size of 50
            // and 120 stored rows, one run uploads 50 and the other 70 wait for later runs.
            List<StoredEvent> toUpload = eventStore.getOldestEvents(maxEventsBatch);
            // With nothing stored, no request is made.
            if (toUpload.isEmpty()) return;

            DebugHelper.log("Uploading events: " + toUpload.size());
            sendEvents(toUpload);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final void sendEvents(List<StoredEvent> toUpload) {
        JSONArray json = new JSONArray();
        List<Integer> ids = new ArrayList<>();
        Boolean send = true;
        for (StoredEvent event : toUpload) {
            JSONObject obj = new JSONObject();
            // The id is collected before the JSON is built. A row whose stored properties fail to
            // parse is still sent, holding only the fields put before the failure, and is deleted
            // on success.
            ids.add(event.eventId);
            try {
                obj.put("eventName", event.eventName);
                obj.put("properties", new JSONObject(event.eventProperties));
                obj.put("timestamp", event.timestamp);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
            json.put(obj);
        }
        // The future turns the asynchronous callback into a blocking wait, so the calling thread
        // keeps the lock until one of the callbacks completes it.
        CompletableFuture<Void> future = new CompletableFuture<>();
        ApiClient.uploadEvents(json, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                future.complete(null);
            }

            @Override
            public void onFailure() {
                // A failed upload keeps the batch stored for a later run.
                future.completeExceptionally(new IllegalStateException("Event upload failed"));
            }
        });
        try {
            // join throws a CompletionException when onFailure completed the future exceptionally,
            // which marks the batch as not sent.
            future.join();
        } catch (Exception e) {
            send = false;
        }
        if (send) {
            try {
                // Deleting by the collected ids removes only the uploaded rows and leaves any rows
                // inserted in the meantime untouched.
                eventStore.deleteEvents(ids);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public final void scheduleFlush() {
        try {
            // The first run is after 5 seconds, then each next run starts maxWaitSeconds after the
            // previous one ends; because a run blocks on the upload, a slow network stretches the
            // interval. A non-positive maxWaitSeconds makes scheduleWithFixedDelay throw
            // IllegalArgumentException, which is caught, leaving no periodic upload at all.
            scheduler.scheduleWithFixedDelay(() -> uploadPendingFor(this),5, maxWaitSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

}
