/*
 * Checks that when only the Huawei store's referrer client supplies details, the library reports
 * an InstallReferrer event. The event's value is the referrer string, and its properties hold the
 * click and install times as strings. InstallReferrerTest.referrerEvent is reused to find the
 * event.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails;

import org.json.JSONObject;
import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationApi;

public class HmsReferrerTest extends LibraryTest {

    @Test
    public void huaweiReferrerBecomesTheInstallReferrerEvent() throws Exception {
        // Huawei's store on the device knows how the app was installed; Google Play is absent.
        InstallReferrerClient.setStoreDetails(new ReferrerDetails("utm_source=appgallery", 1700000000L, 1700000090L));

        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        await("referrer event", () -> InstallReferrerTest.referrerEvent(server.events(instanceId)) != null);
        JSONObject event = InstallReferrerTest.referrerEvent(server.events(instanceId));
        assertEquals("utm_source=appgallery", event.getString("value"));
        String properties = event.getJSONArray("properties").toString();
        // The properties text is passed as the failure message, so a failing check shows what was
        // actually sent. Times are compared as quoted strings because property values are strings.
        assertTrue(properties, properties.contains("{\"name\":\"referrer_click_time\",\"value\":\"1700000000\"}"));
        assertTrue(properties, properties.contains("{\"name\":\"app_install_time\",\"value\":\"1700000090\"}"));
    }
}
