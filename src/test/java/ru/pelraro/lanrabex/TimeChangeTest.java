/*
 * Changes the JVM's default time zone, broadcasts ACTION_TIMEZONE_CHANGED, and checks that the
 * library sends a second instance request whose timezone field carries the new zone, which the
 * first request did not.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import org.junit.Test;

import java.util.TimeZone;

import ru.pelraro.lanrabex.api.NotificationApi;

public class TimeChangeTest extends LibraryTest {

    @Test
    public void aTimeZoneChangeSendsTheSettingsAgain() throws Exception {
        NotificationApi api = start();
        // The receiver acts once the installation is verified.
        String instanceId = awaitVerifiedRegistration(api);
        // Set before the broadcast, so the JVM default and the intent extra name the same new
        // zone, whichever one the library reads.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Chatham"));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Pacific/Chatham"));
        await("settings request", () -> server.instanceBodies(instanceId).size() == 2);
        assertNotEquals("Pacific/Chatham", server.instanceBodies(instanceId).get(0).getString("timezone"));
        assertEquals("Pacific/Chatham", server.instanceBodies(instanceId).get(1).getString("timezone"));
    }
}
