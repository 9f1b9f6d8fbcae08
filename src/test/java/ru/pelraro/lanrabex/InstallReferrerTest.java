/*
 * Checks the Google Play referrer path. The test registers a Play package and its referrer service
 * in the shadow package manager, then binds that service to a stub that returns referrer details.
 * It expects an InstallReferrer event whose value is the referrer and whose properties include the
 * click time. referrerEvent is shared with HmsReferrerTest.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationApi;

public class InstallReferrerTest extends LibraryTest {

    @Test
    public void playReferrerBecomesTheInstallReferrerEvent() throws Exception {
        // Google Play on the device, with its referrer service.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo play = new PackageInfo();
        play.packageName = service.getPackageName();
        play.versionCode = 80837300;
        // The package, the service and the intent filter together let the library find Play
        // installed and resolve its referrer service by action.
        shadowOf(context.getPackageManager()).installPackage(play);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to this component name hands back the stub below instead of a remote service.
        shadowOf(context).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=play");
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000060L);
                return details;
            }
        });

        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        await("referrer event", () -> referrerEvent(server.events(instanceId)) != null);
        JSONObject event = referrerEvent(server.events(instanceId));
        assertEquals("utm_source=play", event.getString("value"));
        // Only the click time is checked; the install begin time returned above is not asserted.
        assertTrue(event.getJSONArray("properties").toString()
                .contains("{\"name\":\"referrer_click_time\",\"value\":\"1700000000\"}"));
    }

    /**
     * Returns the first event named InstallReferrer, or null. getString throws if an event has no
     * name, unlike find in CollectEventTest, which uses optString.
     */
    static JSONObject referrerEvent(List<JSONObject> events) throws Exception {
        for (JSONObject event : events) {
            if (event.getString("name").equals("InstallReferrer")) {
                return event;
            }
        }
        return null;
    }
}
