/*
 * Checks the broadcast referrer path. An INSTALL_REFERRER broadcast sent after registration, aimed
 * directly at InstallReferrerReceiver, ends up as install_referrer on the instance record the
 * server holds.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.utils.InstallReferrerReceiver;

public class InstallReferrerReceiverTest extends LibraryTest {

    @Test
    public void legacyReferrerBroadcastReachesTheInstanceRecord() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        // setClass makes the intent explicit, so it reaches this receiver without needing an
        // intent filter match.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(context, InstallReferrerReceiver.class)
                .putExtra("referrer", "utm_source=legacy"));
        // Polled because the instance update goes out asynchronously after the broadcast.
        await("install_referrer", () -> server.instance(instanceId).has("install_referrer"));
        assertEquals("utm_source=legacy", server.instance(instanceId).getString("install_referrer"));
    }
}
