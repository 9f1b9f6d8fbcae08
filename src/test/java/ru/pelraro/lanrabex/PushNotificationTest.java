/*
 * Builds pushes as the server sends them and checks how one becomes a system notification.
 * notificationMessage and pushData serve the other tests as well. The first gives a notification
 * whose toast opens an activity landing and has one Later button; the second wraps it in the data
 * map a push platform delivers. The test puts a 64×64 PNG on the server as the icon, then checks
 * the posted notification's texts, icons, button and channel.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.lanrabex.api.NotificationFactory;

public class PushNotificationTest extends LibraryTest {

    /** A notification push as the server sends it (NotifyGcmMessage's fields). */
    static JSONObject notificationMessage(String pushId) throws Exception {
        // The landing named main is an activity landing with a template, plus a Go button whose
        // dismiss landing also sends a LandingGo event.
        JSONObject landing = new JSONObject().put("type", "activity").put("activity", new JSONObject()
                .put("template", new JSONObject().put("title", "Landing title").put("content", "<p>Landing <b>text</b></p>"))
                .put("buttons", new JSONArray().put(new JSONObject().put("text", "Go").put("landing", "dismiss")
                        .put("actions", new JSONArray().put(new JSONObject().put("name", "LandingGo").put("value", "1").put("type", "event"))))));
        // The toast leads to the main landing. Its Later button has a dismiss landing and an event
        // action LaterPressed with value x, which NotificationActionTest waits for.
        JSONObject toast = new JSONObject().put("title", "Sale").put("content", "Everything half price").put("landing", "main")
                .put("buttons", new JSONArray().put(new JSONObject().put("text", "Later").put("landing", "dismiss")
                        .put("actions", new JSONArray().put(new JSONObject().put("name", "LaterPressed").put("value", "x").put("type", "event")))));
        // issue_time is the current wall clock, so the push is fresh; PushRulesTest overrides it
        // with a time an hour old so that its ttl drops the push.
        return new JSONObject().put("type", "notification").put("metadata", new JSONObject().put("push_id", pushId))
                .put("issue_time", System.currentTimeMillis())
                .put("notification", new JSONObject().put("channel_id", "offers").put("channel_name", "Offers").put("use_sound", 1)
                        .put("toast", toast).put("landing", new JSONObject().put("main", landing)));
    }

    /**
     * Wraps the message as a string-to-string data map: the JSON goes as text under lanrabex_data,
     * next to a source entry.
     */
    static Map<String, String> pushData(JSONObject message) {
        Map<String, String> data = new HashMap<>();
        data.put("source", "lanrabex");
        data.put("lanrabex_data", message.toString());
        return data;
    }

    @Test
    public void pushBecomesASystemNotification() throws Exception {
        awaitVerifiedRegistration(start());
        // A blank 64×64 bitmap compressed to PNG gives the server real image bytes to serve as the
        // large icon.
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putContent("content/icon.png", png.toByteArray());
        JSONObject message = notificationMessage("push-1");
        message.getJSONObject("notification").getJSONObject("toast").put("icon_url", server.baseUrl() + "content/icon.png");
        // The LED is on with no colour given, so the channel's light falls back to white.
        message.getJSONObject("notification").put("use_led", 1);
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, pushData(message));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", () -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale", shadowOf(shown).getContentTitle().toString());
        assertEquals("Everything half price", shadowOf(shown).getContentText().toString());
        // The small icon is the library's default drawable, since the message names none.
        assertEquals(R.drawable.lanrabex_default_icon, shown.getSmallIcon().getResId());
        // The large icon is checked to be present after the image at icon_url was put on the
        // server.
        assertNotNull(shown.getLargeIcon());
        assertEquals(1, shown.actions.length);
        assertEquals("Later", shown.actions[0].title.toString());
        assertEquals("offers", shown.getChannelId());
        // The channel is created from channel_id and channel_name in the message.
        NotificationChannel channel = manager.getNotificationChannel("offers");
        assertEquals("Offers", channel.getName().toString());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.WHITE, channel.getLightColor());
    }
}
