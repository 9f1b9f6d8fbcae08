/*
 * Checks that when the application receives onTrimMemory, the library sends an internal
 * OnLowMemory event to the server that carries the trim level.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import android.content.ComponentCallbacks2;

import org.json.JSONObject;
import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationApi;

public class LowMemoryTest extends LibraryTest {

    @Test
    public void theSystemTrimmingMemoryIsReportedToTheServer() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        // Called directly on the Application, as the system would deliver it.
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // A further event collected with the flag set to true is how the test gets the queued
        // events sent without waiting.
        api.collectEvent("Flush", true);
        await("low memory event", () -> CollectEventTest.find(server.events(instanceId), "OnLowMemory") != null);
        JSONObject event = CollectEventTest.find(server.events(instanceId), "OnLowMemory");
        // The trim level is the event's value.
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_COMPLETE, event.getInt("sum"));
        assertEquals("internal", event.getString("type"));
    }
}
