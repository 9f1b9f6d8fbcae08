/*
 * Checks that the library starts from its init content provider plus NotificationFactory.bootstrap
 * alone, with no start() call. It waits until the server has seen an instance registration and
 * then compares that registration's application id.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.utils.NotifyInitProvider;

public class BootstrapTest extends LibraryTest {

    @Test
    public void bootstrapStartsTheLibraryWithoutTheApp() throws Exception {
        // The provider is created before bootstrap runs, in the same order an app launch would
        // follow.
        Robolectric.setupContentProvider(NotifyInitProvider.class, "ru.pelraro.lanrabex.notifyinitprovider");
        NotificationFactory.bootstrap(context);
        await("registration", () -> registered() != null);
        assertEquals(APP_ID, registered().getString("application_id"));
    }

    /**
     * Scans the recorded requests in order and returns the stored body for the first PUT to
     * /api/instance/, using the rest of the path as the instance id. It returns null until such a
     * request arrives, which lets the await poll it.
     */
    private JSONObject registered() {
        for (String request : server.requests()) {
            if (request.startsWith("PUT /api/instance/")) {
                return server.instance(request.substring("PUT /api/instance/".length()));
            }
        }
        return null;
    }
}
