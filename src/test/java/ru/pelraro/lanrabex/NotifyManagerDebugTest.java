/*
 * Shows that the in-app and banner managers from getNotifyManagerDebug fetch from the server when
 * asked, after checking that neither fetch has happened on its own.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import lanrabex.banner.InAppComponent;
import ru.pelraro.lanrabex.api.NotificationApi;

public class NotifyManagerDebugTest extends LibraryTest {

    @Test
    public void debugManagersFetchFromTheServer() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        api.setUserId("user-1", true);
        String inAppFetch = "POST /api/instance/" + instanceId + "/inapp";
        String bannerFetch = "POST /api/instance/" + instanceId + "/banner";
        // Neither endpoint has been called yet, so only the explicit requests below can satisfy
        // the awaits.
        assertFalse(server.requests().contains(inAppFetch) || server.requests().contains(bannerFetch));
        InAppComponent managers = api.getNotifyManagerDebug();
        managers.getInAppManager().requestUpdate();
        managers.getBannerManager().requestBannerUpdate();
        await("in-app fetch", () -> server.requests().contains(inAppFetch));
        await("banner fetch", () -> server.requests().contains(bannerFetch));
    }
}
