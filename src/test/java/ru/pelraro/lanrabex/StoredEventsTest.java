/*
 * Uploads the same event twice, with values 5 and 9, then reads back through queryStoredEvents the
 * single statistics entry kept for it. The entry must hold count 2, min 5, max 9, sum 14 and a
 * timestamp, all as strings in a Bundle.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;

public class StoredEventsTest extends LibraryTest {

    @Test
    public void uploadedUserEventsAreKeptAsStatistics() throws Exception {
        // Stored statistics are answered only in debug mode.
        NotificationFactory.enableDebugMode();
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        // Each upload adds to the statistics kept for the event.
        api.collectEvent("Score", 5, true);
        // The first upload is awaited before the second collect, so the two values go up in
        // separate reports.
        await("first upload", () -> CollectEventTest.count(server.events(instanceId), "Score") == 1);
        api.collectEvent("Score", 9, true);
        await("second upload", () -> CollectEventTest.count(server.events(instanceId), "Score") == 2);

        AtomicReference<List<Bundle>> received = new AtomicReference<>();
        // The query is repeated inside the wait because the statistics can trail the upload. The
        // wait stops once the single entry shows a count of 2.
        await("statistics", () -> {
            api.queryStoredEvents(received::set);
            return received.get() != null && received.get().size() == 1
                    && "2".equals(received.get().get(0).getString(NotificationApi.StoredEventListener.COUNT));
        });
        Bundle score = received.get().get(0);
        assertEquals("Score", score.getString(NotificationApi.StoredEventListener.KEY));
        assertEquals("5", score.getString(NotificationApi.StoredEventListener.MIN));
        assertEquals("9", score.getString(NotificationApi.StoredEventListener.MAX));
        assertEquals("14", score.getString(NotificationApi.StoredEventListener.SUM));
        assertNotNull(score.getString(NotificationApi.StoredEventListener.TIMESTAMP));
    }
}
