/*
 * Drives one app session opened by a deeplink and checks the three session events it produces.
 * AppOpen must carry the deeplink URI, and the background and foreground sums must be at least as
 * long as the time the test let pass. The main looper is idled for an hour before the activity
 * opens. The test then waits more than fifteen seconds in the foreground and more than twelve
 * after stopping, and only then flushes with an immediate event.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.lanrabex.api.NotificationApi;

public class SessionTrackingTest extends LibraryTest {

    @Test
    public void openingAndLeavingTheAppReportsSessions() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        // A signed-in user whose app stays in background for an hour: an in-app fetch is due when it opens.
        api.setUserId("user-7", true);
        // Advances Robolectric's clock by an hour; the BackgroundTimePerSession sum is checked
        // against this 3600000 ms.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);

        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("app://promo"));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, deeplink).setup();
        String inApp = "/api/instance/" + instanceId + "/inapp";
        // The app-opened message makes the in-app logic fetch its messages.
        await("in-app fetch on app open", () -> server.requests().toString().contains(inApp));
        long opened = SystemClock.uptimeMillis();
        await("foreground time", () -> SystemClock.uptimeMillis() - opened > 15000);
        controller.pause().stop();
        // Ten seconds after the last activity stopped the app counts as gone to background.
        long left = SystemClock.uptimeMillis();
        // Twelve seconds leaves a two-second margin over the ten that the background check needs.
        await("background check", () -> SystemClock.uptimeMillis() - left > 12000);
        api.collectEvent("Flush", true);
        await("upload", () -> CollectEventTest.find(server.events(instanceId), "Flush") != null);

        List<JSONObject> events = server.events(instanceId);
        assertEquals("app://promo", CollectEventTest.find(events, "AppOpen").getString("value"));
        assertTrue(CollectEventTest.find(events, "BackgroundTimePerSession").getLong("sum") >= 3600000);
        assertTrue(CollectEventTest.find(events, "ForegroundTimePerSession").getLong("sum") >= 15000);
    }
}
