/*
 * Sends four pushes: one twice, one addressed to another instance and one past its ttl. Only the
 * first must be shown, and its Delivered status is posted because it asks for one. The three
 * others are reported as PushStatus events that name why each was dropped. A ping then has to make
 * the library send its instance to the server again. values() pulls out the values of events with
 * a given name and is used by other tests too.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.PlatformInternalFactory;

public class PushRulesTest extends LibraryTest {

    @Test
    public void expiredDuplicateAndForeignPushesAreDroppedStatusIsPostedAndAPingUpdatesSettings() throws Exception {
        String instanceId = awaitVerifiedRegistration(start());
        JSONObject shown = PushNotificationTest.notificationMessage("push-1")
                .put("push_status_required", 1).put("send_events_immediately", 1);
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(shown));
        // The same push a second time, with the same push_id, is dropped as Duplicate.
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(shown));
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(
                PushNotificationTest.notificationMessage("push-2").put("instance_id", "another-instance").put("send_events_immediately", 1)));
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(
                PushNotificationTest.notificationMessage("push-3").put("ttl", 60000).put("issue_time", System.currentTimeMillis() - 3600000)
                        .put("send_events_immediately", 1)));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", () -> shadowOf(manager).size() == 1);
        // Only push-1 asked for a status, through push_status_required.
        await("push status", () -> server.pushStatuses(instanceId).size() == 1);
        JSONObject status = server.pushStatuses(instanceId).get(0);
        assertEquals("push-1", status.getJSONObject("metadata").getString("push_id"));
        assertEquals("Delivered", status.getString("status"));
        await("drop events", () -> values(server.events(instanceId), "PushStatus").containsAll(
                Arrays.asList("Duplicate", "InstanceNotMatched", "TtlExpired")));
        assertEquals(1, shadowOf(manager).size());

        // Counts the registration PUTs so far, so the ping's effect shows up as one more.
        int registrations = Collections.frequency(server.requests(), "PUT /api/instance/" + instanceId);
        // As a platform module hands a message to the handler the library registered.
        PlatformInternalFactory.messageHandler.onMessageReceived(context, SERVER_ID, PushNotificationTest.pushData(
                new JSONObject().put("type", "ping").put("metadata", new JSONObject().put("push_id", "ping-1"))));
        // The ping carries no notification; the library answers it with a further PUT of the
        // instance.
        await("settings update", () -> Collections.frequency(server.requests(), "PUT /api/instance/" + instanceId) > registrations);
    }

    /**
     * Collects, in event order, the value of every event whose name matches; optString gives an
     * empty string for an event without a value.
     */
    static List<String> values(List<JSONObject> events, String name) {
        List<String> values = new ArrayList<>();
        for (JSONObject event : events) {
            if (name.equals(event.optString("name"))) {
                values.add(event.optString("value"));
            }
        }
        return values;
    }
}
