/*
 * Delivers three pushes, then fires each one's pending intents as the system would: the delete
 * intent of the first, the content intent of the second and the button action of the third. Each
 * path must end in an event on the server, a started landing screen or the notification's removal.
 * send_events_immediately makes the events reach the server without waiting for a later batch.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

public class NotificationActionTest extends LibraryTest {

    @Test
    public void dismissOpenAndButtonGoThroughTheCore() throws Exception {
        String instanceId = awaitVerifiedRegistration(start());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each id becomes the push_id, and the notification is later looked up with that id as tag
        // and 1 as id.
        for (String id : new String[]{"push-dismiss", "push-open", "push-button"}) {
            NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(
                    PushNotificationTest.notificationMessage(id).put("send_events_immediately", 1)));
        }
        await("notifications", () -> shadowOf(manager).size() == 3);

        // Sending the delete intent stands for the user swiping the notification away.
        shadowOf(manager).getNotification("push-dismiss", 1).deleteIntent.send();
        await("dismissed", () -> shadowOf(manager).getNotification("push-dismiss", 1) == null);
        // The swipe is reported as NotifyMessageDismissed with the value Toast.
        await("dismiss event", () -> PushRulesTest.values(server.events(instanceId), "NotifyMessageDismissed").contains("Toast"));

        shadowOf(manager).getNotification("push-open", 1).contentIntent.send();
        Intent[] started = new Intent[1];
        // Tapping the toast opens the activity landing from notificationMessage.
        // NewImageAndTextActivity shows it, with the push id and landing name as extras, and the
        // notification is cancelled.
        await("landing screen", () -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);
        assertEquals(NewImageAndTextActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("push-open", started[0].getStringExtra("notification_id"));
        assertEquals("main", started[0].getStringExtra("activity_id"));
        assertNull(shadowOf(manager).getNotification("push-open", 1));

        Notification withButton = shadowOf(manager).getNotification("push-button", 1);
        // actions[0] is the Later button. Its event action sends LaterPressed with value x, and
        // its dismiss landing removes the notification and reports ActivityClose.
        withButton.actions[0].actionIntent.send();
        await("button event", () -> PushRulesTest.values(server.events(instanceId), "LaterPressed").contains("x"));
        assertNull(shadowOf(manager).getNotification("push-button", 1));
        assertTrue(PushRulesTest.values(server.events(instanceId), "NotifyMessageDismissed").contains("ActivityClose"));
    }
}
