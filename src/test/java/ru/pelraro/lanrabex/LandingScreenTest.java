/*
 * Checks the landing screen opened from a push. openLanding builds a push message with colours,
 * open and dismiss actions and optional buttons, and delivers it through deliverGcmMessageIntent.
 * It then taps the notification and creates the started NewImageAndTextActivity through
 * Robolectric. The test checks texts, button slots and colours. It also checks that open actions,
 * a button action, the close button and hiding each reach the server as events.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import stubs.server.StandInServer;

public class LandingScreenTest extends LibraryTest {

    /**
     * Must be assigned before openLanding runs, because openLanding reads posted notifications
     * through it.
     */
    NotificationManager manager;

    /** Delivers the push, taps its notification and creates the landing screen the library started. */
    ActivityController<NewImageAndTextActivity> openLanding(String id, JSONObject colors, JSONArray buttons) throws Exception {
        // The message asks for its events to be sent immediately, which the awaits on server
        // events rely on.
        JSONObject message = PushNotificationTest.notificationMessage(id).put("send_events_immediately", 1);
        // Path into notificationMessage's structure: notification, landing, main, activity.
        JSONObject activity = message.getJSONObject("notification").getJSONObject("landing").getJSONObject("main").getJSONObject("activity");
        activity.getJSONObject("template").put("colors", colors);
        // Open and dismiss actions carry the push id as their value, so events from different
        // screens can be told apart.
        activity.put("open_actions", new JSONArray().put(new JSONObject().put("name", "LandingShown").put("value", id).put("type", "event")));
        activity.put("dismiss_actions", new JSONArray().put(new JSONObject().put("name", "LandingClosed").put("value", id).put("type", "event")));
        if (buttons != null) {
            activity.put("buttons", buttons);
        }
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(message));
        // The notification is posted with the push id as tag and 1 as id.
        await("notification", () -> shadowOf(manager).getNotification(id, 1) != null);
        // Sending the content intent plays the user's tap on the notification.
        shadowOf(manager).getNotification(id, 1).contentIntent.send();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent. getNextStartedActivity removes
        // each intent it returns, so the intent must be kept here.
        await("landing screen", () -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);
        // setup drives the activity through create, start and resume, so its views are ready to
        // inspect.
        return Robolectric.buildActivity(NewImageAndTextActivity.class, started[0]).setup();
    }

    @Test
    public void landingShowsTheMessageAndReportsItsButtonCloseAndHide() throws Exception {
        // The server turns off keeping a hidden landing, so hiding it ends the message.
        server.setConfig(APP_ID, StandInServer.defaultConfig().put("use_keep_activity", 0));
        String instanceId = awaitVerifiedRegistration(start());
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Two buttons in three slots, and an accent colour for the buttons' backgrounds.
        JSONArray buttons = new JSONArray()
                .put(new JSONObject().put("text", "Shop now").put("landing", "dismiss")
                        .put("actions", new JSONArray().put(new JSONObject().put("name", "LandingGo").put("value", "1").put("type", "event"))))
                .put(new JSONObject().put("text", "Not now").put("landing", "dismiss"));
        // accent, text and bg map to the button backgrounds, the content text colour and the
        // content frame background, as asserted below.
        NewImageAndTextActivity landing = openLanding("push-1",
                new JSONObject().put("accent", "#E8590C").put("text", "#112233").put("bg", "#445566"), buttons).get();
        TextView title = landing.findViewById(R.id.titleTextView);
        TextView content = landing.findViewById(R.id.richTextView);
        Button button = landing.findViewById(R.id.button0);
        Button second = landing.findViewById(R.id.button1);
        assertEquals("Landing title", title.getText().toString());
        // Trimmed because the rich text view's text may carry surrounding whitespace.
        assertEquals("Landing text", content.getText().toString().trim());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Shop now", button.getText().toString());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals("Not now", second.getText().toString());
        // With two buttons, the third slot is hidden.
        assertEquals(View.GONE, landing.findViewById(R.id.button2).getVisibility());
        // The second button has no actions, yet it still gets the accent background.
        assertEquals(Color.parseColor("#E8590C"), ((GradientDrawable) second.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#112233"), content.getCurrentTextColor());
        assertEquals(Color.parseColor("#445566"), ((ColorDrawable) landing.findViewById(R.id.content_frame_layout).getBackground()).getColor());
        await("open actions", () -> PushRulesTest.values(server.events(instanceId), "LandingShown").contains("push-1"));

        button.performClick();
        // A button whose landing is "dismiss" finishes the activity.
        assertTrue(landing.isFinishing());
        await("button action", () -> PushRulesTest.values(server.events(instanceId), "LandingGo").contains("1"));

        // A second push id keeps this notification and its events apart from the first.
        NewImageAndTextActivity closed = openLanding("push-2", new JSONObject(), null).get();
        closed.findViewById(R.id.closeButton).performClick();
        assertTrue(closed.isFinishing());
        await("close", () -> PushRulesTest.values(server.events(instanceId), "LandingClosed").contains("push-2"));
        // Exactly one LandingClosed, from push-2. push-1 ended through its button, which did not
        // report a close.
        assertEquals("[push-2]", PushRulesTest.values(server.events(instanceId), "LandingClosed").toString());

        // A landing that goes away without its buttons or close reports that it was hidden.
        openLanding("push-3", new JSONObject(), null).pause().stop().destroy();
        // The value ActivityHide sets this path apart from closing through a button or the close
        // control.
        await("hidden", () -> PushRulesTest.values(server.events(instanceId), "NotifyMessageDismissed").contains("ActivityHide"));
    }
}
