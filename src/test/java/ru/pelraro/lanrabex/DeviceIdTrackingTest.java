/*
 * Checks that allowDeviceIdTracking controls which device-identifying fields the instance request
 * carries. Shadow telephony, connectivity and Wi-Fi services give the library a SIM, a network
 * operator and a connected Wi-Fi network, and the first instance body must echo all of them. After
 * tracking is turned off and a new user id forces another instance request, the latest body must
 * lack every one of those fields.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.lanrabex.api.NotificationApi;

public class DeviceIdTrackingTest extends LibraryTest {

    @Test
    public void trackingSwitchesTheDeviceIdFieldsOfTheInstanceRequest() throws Exception {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // A ready SIM with an operator name and country, plus a network operator name, supply the
        // values the tracked body is expected to echo.
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperatorName("Operator");
        telephony.setSimCountryIso("no");
        telephony.setNetworkOperatorName("Network");
        // Makes Wi-Fi the connected active network, alongside the connection info set below.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        // Tracking is on by default.
        JSONObject tracked = server.instanceBodies(instanceId).get(0);
        assertEquals("0123456789abcdef", tracked.getString("system_id"));
        // The body carries the SSID wrapped in double quotes, not the bare "home" set above.
        assertEquals("\"home\"", tracked.getString("wifi"));
        assertEquals("Operator", tracked.getString("sim_operator_name"));
        assertEquals("no", tracked.getString("sim_country_code"));
        assertEquals("Network", tracked.getString("cellular_network_operator"));

        // Snapshot of the threads alive before the switch, handed to awaitPoolThreadsEnded.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        api.allowDeviceIdTracking(false, true);
        awaitPoolThreadsEnded(threads);
        // A new user id makes the library send the instance again.
        api.setUserId("user-7", true);
        // Polls the newest body until it holds the new user id, so the checks below read the
        // request sent after tracking was turned off.
        await("untracked instance", () -> last(server.instanceBodies(instanceId)).optString("last_user_id").equals("user-7"));
        JSONObject untracked = last(server.instanceBodies(instanceId));
        assertFalse(untracked.has("system_id"));
        assertFalse(untracked.has("wifi"));
        assertFalse(untracked.has("sim_operator_name"));
        assertFalse(untracked.has("sim_country_code"));
        assertFalse(untracked.has("cellular_network_operator"));
    }

    /**
     * Newest instance body the server recorded. It needs at least one body, otherwise get(-1)
     * throws.
     */
    private static JSONObject last(List<JSONObject> bodies) {
        return bodies.get(bodies.size() - 1);
    }
}
