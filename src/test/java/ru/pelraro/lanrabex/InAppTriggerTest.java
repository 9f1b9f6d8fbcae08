/*
 * Queues three in-app messages and fetches them after an hour, then collects events. The checks
 * are that "all" needs every trigger event, that "any" fires on the first one, and that the second
 * show waits out the show timeout. A deleted copy of one message is then queued. Collecting its
 * trigger in a later session causes a refetch, nothing is shown, and an InAppStatus event with
 * value "Removed" is reported.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.pelraro.lanrabex.api.NotificationApi;

public class InAppTriggerTest extends LibraryTest {

    @Test
    public void triggerModesAndShowTimeoutDecideTheShowAndADeletedMessageIsRemoved() throws Exception {
        NotificationApi api = start();
        api.setUserId("user-1", false);
        String instanceId = api.getInstanceId();
        server.queueInApp(instanceId, InAppMessageTest.inApp("both", "all", "Search", "Checkout"));
        server.queueInApp(instanceId, InAppMessageTest.inApp("either", "any", "Share", "Like"));
        server.queueInApp(instanceId, InAppMessageTest.inApp("gone", "any", "Exit"));
        awaitVerifiedRegistration(api);
        openAppAnHourLater();
        // Exactly one fetch so far, so a later count of 2 proves a refetch happened.
        await("in-app fetch", () -> fetches(instanceId) == 1);

        // "all" waits for every trigger event, "any" shows on the first one.
        api.collectEvent("Search");
        api.collectEvent("Share");
        assertEquals("either", awaitStartedActivity().getStringExtra("notification_id"));
        // Uptime of the first show, which the second show's delay is measured against.
        long shown = SystemClock.uptimeMillis();
        api.collectEvent("Checkout");
        assertEquals("both", awaitStartedActivity().getStringExtra("notification_id"));
        // The next show waits out the global show timeout (5 minutes) after the last one.
        assertTrue(SystemClock.uptimeMillis() - shown > TimeUnit.MINUTES.toMillis(4));

        // In a later session a triggered message is fetched again first; the server has deleted it.
        JSONObject deleted = InAppMessageTest.inApp("gone", "any", "Exit").put("deleted", 1);
        deleted.getJSONObject("inapp").put("timestamp", 2000);
        server.queueInApp(instanceId, deleted);
        // Advances the main looper clock by an hour before the trigger is collected.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        api.collectEvent("Exit");
        await("second in-app fetch", () -> fetches(instanceId) == 2);
        // The removal goes out with the hourly event upload.
        await("removal reported", () -> reported(instanceId, "Removed") || idleMinutes(10));
        // No activity was started: the deleted message stays hidden even though Exit was its
        // trigger.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /**
     * Counts the inapp POSTs made for this instance.
     */
    private int fetches(String instanceId) {
        int count = 0;
        for (String request : server.requests()) {
            count += request.equals("POST /api/instance/" + instanceId + "/inapp") ? 1 : 0;
        }
        return count;
    }

    /**
     * True once any uploaded InAppStatus event carries the given status value.
     */
    private boolean reported(String instanceId, String inAppStatus) {
        for (JSONObject event : server.events(instanceId)) {
            if (event.optString("name").equals("InAppStatus") && event.optString("value").equals(inAppStatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used only for its side effect of advancing the main looper clock.
     */
    private static boolean idleMinutes(int minutes) {
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
        return false;
    }
}
