/*
 * Checks that after registration and an immediate event upload, every request the server recorded
 * has the instance id in its path. It also checks that getInstanceId returns that same id.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationApi;

public class InstanceIdTest extends LibraryTest {

    @Test
    public void everyRequestCarriesTheInstanceId() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        api.collectEvent("Opened", true);
        await("event upload", () -> CollectEventTest.find(server.events(instanceId), "Opened") != null);

        assertEquals(instanceId, api.getInstanceId());
        // Asserted on its own, so the loop below cannot pass on registration requests alone.
        assertTrue(server.requests().contains("POST /api/instance/" + instanceId + "/events"));
        for (String request : server.requests()) {
            assertTrue(request, request.contains("/api/instance/" + instanceId));
        }
    }
}
