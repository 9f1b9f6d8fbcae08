/*
 * Checks that an in-app message fetched from the server opens its landing screen when its trigger
 * event is collected. The message is queued before registration, and the app is opened an hour
 * later so a fetch happens. Once the inapp request has been seen, the trigger is collected and the
 * started activity's intent is inspected. inApp builds the message JSON and is shared with the
 * trigger test.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

public class InAppMessageTest extends LibraryTest {

    @Test
    public void fetchedInAppOpensItsLandingWhenItsTriggerEventIsCollected() throws Exception {
        NotificationApi api = start();
        api.setUserId("user-1", false);
        // Queued under the instance id known before registration, so the server already holds the
        // message when the library fetches.
        server.queueInApp(api.getInstanceId(), inApp("sale-1", "all", "Purchase"));
        String instanceId = awaitVerifiedRegistration(api);
        openAppAnHourLater();
        // The trigger must be collected only after the fetch, or there is no message for it to
        // match.
        await("in-app fetch", () -> server.requests().contains("POST /api/instance/" + instanceId + "/inapp"));

        api.collectEvent("Purchase");
        Intent landing = awaitStartedActivity();
        // notification_id carries the message_id from metadata, and activity_id carries the
        // landing key "promo".
        assertEquals(NewImageAndTextActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("sale-1", landing.getStringExtra("notification_id"));
        assertEquals("promo", landing.getStringExtra("activity_id"));
    }

    /** An in-app message as the server sends it, shown on the landing "promo" once its trigger events fire. */
    static JSONObject inApp(String id, String triggerMode, String... triggerEvents) throws Exception {
        // Uses org.json's lenient syntax, with unquoted keys and single-quoted strings. The key
        // under landing must match inapp_landing.
        JSONObject message = new JSONObject("{type:'inapp', inapp:{inapp_landing:'promo', timestamp:1000,"
                + " show_count_limit:1, show_count_period:86400000, min_show_timeout:0, max_track_time:3600000,"
                + " landing:{promo:{type:'activity', activity:{template:{title:'Sale', content:'Half price'}}}}}}");
        // Outside inapp, metadata holds the message id that the started landing later reports as
        // notification_id.
        message.put("metadata", new JSONObject().put("message_id", id));
        // Either "all" or "any", as the trigger test uses them.
        message.getJSONObject("inapp").put("trigger_mode", triggerMode);
        for (String event : triggerEvents) {
            // append adds one object per trigger name to trigger_events, creating the array on the
            // first call.
            message.getJSONObject("inapp").append("trigger_events", new JSONObject().put("name", event));
        }
        return message;
    }
}
