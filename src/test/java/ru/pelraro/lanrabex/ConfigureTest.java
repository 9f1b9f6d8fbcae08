/*
 * Checks that settings given to NotificationFactory before start reach the running library. A
 * custom LogReceiver collects every log line, background awake mode is disabled, and a network
 * sync interceptor records each SSLSocketFactory it is offered. After registration the test reads
 * the log, the registered push token and the scheduled alarms. It then changes the sync mode at
 * runtime and starts an HTTPS download to show that the interceptor is consulted.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.api.NetworkSyncMode;
import ru.pelraro.notify.core.utils.LogReceiver;

public class ConfigureTest extends LibraryTest {

    @Test
    public void theAppsLogReceiverModesAndInterceptorTakeEffect() throws Exception {
        // Copy-on-write because the library logs from its own threads while the test thread reads
        // the list.
        final List<String> log = new CopyOnWriteArrayList<>();
        // Every log level writes "tag: message" to the same list, and throwables are dropped
        // because the test only matches messages.
        NotificationFactory.setLogReceiver(new LogReceiver() {
            public void d(String t, String m) { log.add(t + ": " + m); }
            public void e(String t, String m) { log.add(t + ": " + m); }
            public void e(String t, String m, Throwable x) { log.add(t + ": " + m); }
            public void v(String t, String m) { log.add(t + ": " + m); }
            public void v(String t, String m, Throwable x) { log.add(t + ": " + m); }
        });
        NotificationFactory.setBackgroundAwakeMode(BackgroundAwakeMode.DISABLED);
        List<SSLSocketFactory> asked = new CopyOnWriteArrayList<>();
        // Returns the offered factory unchanged, so the interceptor only observes.
        NotificationFactory.setNetworkSyncInterceptor(factory -> {
            asked.add(factory);
            return factory;
        });
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);

        assertTrue(log.contains("NotificationFactory: Initialize Notify"));
        // The push platform handed in through setPlatformManagers gave the token.
        assertEquals(platform.token, server.instance(instanceId).getString("push_token"));
        // No alarm of the library wakes the device.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // The list must not be empty, or the loop below would pass without checking anything.
        assertFalse(alarms.isEmpty());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // ELAPSED_REALTIME, unlike the _WAKEUP alarm types, does not wake the device.
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        }

        // A new sync mode reaches the library's network manager.
        NotificationFactory.setNetworkSyncMode(NetworkSyncMode.DEFAULT);
        // The log line names the new sync mode first and then the awake mode set earlier,
        // DISABLED.
        await("network policy", () -> log.contains("SessionService: network policy changed: DEFAULT, DISABLED"));

        // The interceptor is asked for the socket factory of the library's HTTPS connections (the
        // stand-in speaks plain HTTP, so this download does not complete).
        api.getNotifyDownloadManager().downloadImage(server.baseUrl().replace("http:", "https:") + "content/icon.png",
                bitmap -> { }, "test");
        // Exactly one request for a factory is expected, for this single connection.
        await("interceptor", () -> asked.size() == 1);
    }
}
