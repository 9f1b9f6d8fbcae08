package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

public class LandingScreenTest extends LibraryTest {

    NotificationManager manager;

    /** Delivers the push, taps its notification and creates the landing screen the library started. */
    NewImageAndTextActivity openLanding(String id) throws Exception {
        JSONObject message = PushNotificationTest.notificationMessage(id).put("send_events_immediately", 1);
        JSONObject activity = message.getJSONObject("notification").getJSONObject("landing").getJSONObject("main").getJSONObject("activity");
        activity.getJSONObject("template").put("colors", new JSONObject().put("text", "#112233").put("bg", "#445566"));
        activity.put("open_actions", new JSONArray().put(new JSONObject().put("name", "LandingShown").put("value", id).put("type", "event")));
        activity.put("dismiss_actions", new JSONArray().put(new JSONObject().put("name", "LandingClosed").put("value", id).put("type", "event")));
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(message));
        await("notification", () -> shadowOf(manager).getNotification(id, 1) != null);
        shadowOf(manager).getNotification(id, 1).contentIntent.send();
        Intent[] started = new Intent[1];
        await("landing screen", () -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(NewImageAndTextActivity.class, started[0]).setup().get();
    }

    @Test
    public void landingShowsTheMessageAndReportsItsButtonAndClose() throws Exception {
        String instanceId = awaitVerifiedRegistration(start());
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NewImageAndTextActivity landing = openLanding("push-1");
        TextView title = landing.findViewById(R.id.titleTextView);
        TextView content = landing.findViewById(R.id.richTextView);
        Button button = landing.findViewById(R.id.button0);
        assertEquals("Landing title", title.getText().toString());
        assertEquals("Landing text", content.getText().toString().trim());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Go", button.getText().toString());
        assertEquals(Color.parseColor("#112233"), content.getCurrentTextColor());
        assertEquals(Color.parseColor("#445566"), ((ColorDrawable) landing.findViewById(R.id.content_frame_layout).getBackground()).getColor());
        await("open actions", () -> PushRulesTest.values(server.events(instanceId), "LandingShown").contains("push-1"));

        button.performClick();
        assertTrue(landing.isFinishing());
        await("button action", () -> PushRulesTest.values(server.events(instanceId), "LandingGo").contains("1"));

        NewImageAndTextActivity second = openLanding("push-2");
        second.findViewById(R.id.closeButton).performClick();
        assertTrue(second.isFinishing());
        await("close", () -> PushRulesTest.values(server.events(instanceId), "LandingClosed").contains("push-2"));
        assertEquals("[push-2]", PushRulesTest.values(server.events(instanceId), "LandingClosed").toString());
    }
}
