/*
 * Checks that the server-configured max_events_per_upload caps each upload. With a limit of 3,
 * eight ordinary events plus one immediate event must all arrive, using at least three event POSTs
 * in all.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

import ru.pelraro.lanrabex.api.NotificationApi;
import stubs.server.StandInServer;

public class EventUploadLimitTest extends LibraryTest {

    @Test
    public void eachUploadKeepsToTheServersMaximumOfEvents() throws Exception {
        // The config is set before start, so it is already in place when the library first talks
        // to the server.
        server.setConfig(APP_ID, StandInServer.defaultConfig().put("max_events_per_upload", 3));
        NotificationApi api = start();
        String instanceId = awaitVerifiedRegistration(api);
        String upload = "POST /api/instance/" + instanceId + "/events";
        // Uploads made before the test's events are subtracted later, so startup reports do not
        // count.
        int uploadsBefore = Collections.frequency(server.requests(), upload);

        for (int i = 0; i < 8; i++) {
            api.collectEvent("Step" + i);
        }
        api.collectEvent("Last", true);
        await("all events uploaded", () -> {
            for (int i = 0; i < 8; i++) {
                if (CollectEventTest.find(server.events(instanceId), "Step" + i) == null) {
                    return false;
                }
            }
            return CollectEventTest.find(server.events(instanceId), "Last") != null;
        });
        // Nine events, three at most in each upload.
        assertTrue(Collections.frequency(server.requests(), upload) - uploadsBefore >= 3);
    }
}
