/*
 * Exercises the event path. Events collected through each collectEvent overload and through
 * collectEventBatch are stored, uploaded to the events endpoint, and then dropped locally so that
 * a later upload does not resend them. The test waits for the first scheduled report, collects its
 * events, and forces an upload with an immediate event. It then reads the JSON the server
 * recorded. find and count look events up by name and are shared with other tests.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import ru.pelraro.lanrabex.api.NotificationApi;

public class CollectEventTest extends LibraryTest {

    @Test
    public void eventsAreStoredUploadedAndRemovedOnceSent() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        // Waiting here keeps the startup report from being mistaken for the upload that the
        // immediate Purchase triggers.
        await("first report", () -> server.requests().contains("POST /api/instance/" + instanceId + "/events"));

        // Taken before collecting, so the check below measures how long the immediate upload took.
        long collected = SystemClock.uptimeMillis();
        api.collectEvent("Opened");
        // A batch entry becomes an event named by its key, with its value uploaded as a string:
        // "Level" gives value "five".
        api.collectEventBatch(Collections.<String, Object>singletonMap("Level", "five"));
        Bundle bundle = new Bundle();
        // The bundle key is appended to the event name, so "Tab" with key "_screen" is uploaded as
        // "Tab_screen" with value "main".
        bundle.putString("_screen", "main");
        api.collectEvent("Tab", bundle);
        // The trailing true asks for immediate sending; 42 becomes the event's sum and the map
        // becomes its properties list.
        api.collectEvent("Purchase", 42, Collections.singletonMap("sku", "a1"), true);
        await("event upload", () -> count(server.events(instanceId), "Purchase") == 1);

        // The default report interval is 10 minutes; an immediate event is reported within seconds.
        assertTrue(SystemClock.uptimeMillis() - collected < 60000);
        List<JSONObject> events = server.events(instanceId);
        assertNotNull(find(events, "Opened"));
        assertEquals("five", find(events, "Level").getString("value"));
        assertEquals("main", find(events, "Tab_screen").getString("value"));
        JSONObject purchase = find(events, "Purchase");
        assertEquals(42, purchase.getInt("sum"));
        assertEquals("sku", purchase.getJSONArray("properties").getJSONObject(0).getString("name"));
        assertEquals("a1", purchase.getJSONArray("properties").getJSONObject(0).getString("value"));
        assertEquals("user", purchase.getString("type"));
        assertEquals("event", purchase.getString("storage"));

        // The sent rows are gone: the next upload carries only the new event.
        api.collectEvent("Refund", true);
        await("second upload", () -> count(server.events(instanceId), "Refund") == 1);
        // Every earlier event still appears exactly once across all recorded uploads, even after
        // the Refund upload.
        assertEquals(1, count(server.events(instanceId), "Purchase"));
        assertEquals(1, count(server.events(instanceId), "Opened"));
    }

    /**
     * Returns the first event with a matching name, or null. optString makes an event without a
     * name compare as empty instead of throwing.
     */
    static JSONObject find(List<JSONObject> events, String name) {
        for (JSONObject event : events) {
            if (name.equals(event.optString("name"))) {
                return event;
            }
        }
        return null;
    }

    /**
     * Counts matches across every upload the server recorded, so an event sent twice shows up as a
     * count of 2.
     */
    static int count(List<JSONObject> events, String name) {
        int count = 0;
        for (JSONObject event : events) {
            count += name.equals(event.optString("name")) ? 1 : 0;
        }
        return count;
    }
}
