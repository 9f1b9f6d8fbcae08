/*
 * Checks that tapping a notification leads to the landing its type names. A web link and a deep
 * link each open an ACTION_VIEW intent with their URL, and open_main starts the app's launcher
 * activity. Every push also carries a callback open action, and the test waits for the server to
 * receive that request before it checks the started intent.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;


import ru.pelraro.lanrabex.api.NotificationFactory;

public class NotificationLandingTest extends LibraryTest {

    /** A notification whose tap leads to the given landing and runs a callback action. */
    JSONObject message(String id, JSONObject landing) throws Exception {
        // Starts from the default notification push and replaces its main landing; the toast's
        // landing is main, so a tap leads to the given one.
        JSONObject message = PushNotificationTest.notificationMessage(id);
        JSONObject notification = message.getJSONObject("notification");
        notification.getJSONObject("landing").put("main", landing);
        // The callback action's name is a URL on the test server whose path ends in the push id,
        // so each push's callback can be found among the server's requests.
        notification.getJSONObject("toast").put("open_actions", new JSONArray().put(new JSONObject()
                .put("name", server.baseUrl() + "callback/" + id).put("type", "callback")));
        return message;
    }

    @Test
    public void openTakesTheLandingOfItsType() throws Exception {
        awaitVerifiedRegistration(start());
        // Registers an activity with a MAIN/LAUNCHER filter so that open_main has a launcher
        // activity to resolve.
        ComponentName launcher = new ComponentName(context, "ru.pelraro.lanrabex.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] ids = {"push-web", "push-deep", "push-main"};
        JSONObject[] landings = {
                new JSONObject().put("type", "weblink").put("weblink", new JSONObject().put("url", "https://example.org/sale")),
                new JSONObject().put("type", "deeplink").put("deeplink", new JSONObject().put("url", "shop://sale/1")),
                new JSONObject().put("type", "open_main")};

        // ids and landings run in parallel. Indexes 0 and 1 are the link types and index 2 is
        // open_main, which the i < 2 check below relies on.
        for (int i = 0; i < ids.length; i++) {
            NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(message(ids[i], landings[i])));
            String id = ids[i];
            await("notification " + id, () -> shadowOf(manager).getNotification(id, 1) != null);
            shadowOf(manager).getNotification(id, 1).contentIntent.send();
            Intent[] started = new Intent[1];
            await("landing of " + id, () -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);
            // The server's recorded request lines are searched, as one string, for this push's
            // callback path.
            await("callback of " + id, () -> server.requests().toString().contains("/callback/" + id));
            if (i < 2) {
                assertEquals(Intent.ACTION_VIEW, started[0].getAction());
                // The URL sits under a key named after the type, so the type string picks the
                // nested object; for example, index 0 reads weblink.url.
                assertEquals(landings[i].getJSONObject(landings[i].getString("type")).getString("url"), started[0].getDataString());
            } else {
                assertEquals(launcher, started[0].getComponent());
            }
        }
    }
}
