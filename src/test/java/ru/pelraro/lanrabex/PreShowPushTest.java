/*
 * Configures the server so that pushes are shown before their images are downloaded, then sends
 * one whose icon URL has no content on the server. The notification must appear, and the server
 * must receive both a PRE_SHOW state change and, once the image download fails, a NOTIFIED one.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import stubs.server.StandInServer;

public class PreShowPushTest extends LibraryTest {

    @Test
    public void aPushShownBeforeItsImageIsDownloadedIsNotifiedWhenTheDownloadFails() throws Exception {
        // The server has pushes shown at once, before their images are downloaded.
        server.setConfig(APP_ID, StandInServer.defaultConfig().put("restrict_background_optimization", 1));
        String instanceId = awaitVerifiedRegistration(start());
        JSONObject message = PushNotificationTest.notificationMessage("push-1").put("send_events_immediately", 1);
        // No content is put at this path, so the icon download fails.
        message.getJSONObject("notification").getJSONObject("toast").put("icon_url", server.baseUrl() + "content/missing.png");
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(message));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", () -> shadowOf(manager).size() == 1);
        await("notified without its image", () -> PushRulesTest.values(server.events(instanceId), "NotifyMessageStateChanged")
                .contains(NotifyLogicStateEnum.NOTIFIED.toString()));
        // PRE_SHOW is reported too, showing the push went through early display before it was
        // marked notified.
        assertTrue(PushRulesTest.values(server.events(instanceId), "NotifyMessageStateChanged")
                .contains(NotifyLogicStateEnum.PRE_SHOW.toString()));
    }
}
