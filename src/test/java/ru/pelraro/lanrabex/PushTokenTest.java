/*
 * Checks that the push token comes from the registered platform and is stored on the server with
 * the instance. A refreshed token must be both sent to the server and broadcast locally to the
 * app. The test ends by checking the platform's name and that deleting the token reaches the
 * platform.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;

public class PushTokenTest extends LibraryTest {

    @Test
    public void tokenComesFromThePlatformAndARefreshedOneReachesTheServerAndTheApp() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitVerifiedRegistration(api);
        AtomicReference<String> token = new AtomicReference<>();
        // The token comes back through a callback that may run on another thread, so an
        // AtomicReference carries it to the test thread.
        api.getPushToken(token::set);
        await("push token", () -> token.get() != null);
        assertEquals("push-token-1", token.get());
        assertEquals("push-token-1", server.instance(instanceId).getString("push_token"));

        List<String> broadcast = new ArrayList<>();
        // Registered before the refresh, so the receiver sees only the new token's broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcast.add(intent.getStringExtra("push_token"));
            }
        }, new IntentFilter("ru.pelraro.lanrabex.push_token"));
        // Changing the platform's token before the refresh is what makes the refreshed token
        // differ.
        platform.token = "push-token-2";
        NotificationFactory.refreshGcmToken(context);
        await("new token sent", () -> "push-token-2".equals(server.instance(instanceId).getString("push_token")));
        await("token broadcast", () -> !broadcast.isEmpty());
        assertEquals("[push-token-2]", broadcast.toString());

        assertEquals("firebase", NotificationFactory.getPlatformName());
        NotificationFactory.deletePushToken(context);
        // The count is checked at once, with no await, so deletePushToken must reach
        // TestPlatform.deleteToken on the calling thread.
        assertEquals(1, platform.deleted);
    }
}
