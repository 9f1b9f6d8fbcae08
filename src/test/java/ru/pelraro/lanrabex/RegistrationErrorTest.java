/*
 * Registers the app on the server under another secret so that the instance registration is
 * rejected for its signature, then checks that each retry uses a new instance secret. Once the
 * server has the right secret, the registration succeeds and the earlier rejection is reported to
 * the server as a ResponseError event.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import ru.pelraro.lanrabex.api.NotificationApi;

public class RegistrationErrorTest extends LibraryTest {

    @Test
    public void aSignatureErrorMakesTheLibraryRetryWithANewInstanceSecret() throws Exception {
        // The server knows the application under another secret and answers INCORRECT_SIGNATURE.
        server.addApplication(APP_ID, "other-secret", APP_NAME);
        NotificationApi api = start();
        String instanceId = api.getInstanceId();
        await("a retry", () -> server.instanceBodies(instanceId).size() >= 2);
        List<JSONObject> rejected = server.instanceBodies(instanceId);
        assertNotEquals(rejected.get(0).getString("instance_secret"), rejected.get(1).getString("instance_secret"));

        // With the matching secret in place, the next retry is accepted.
        server.addApplication(APP_ID, APP_SECRET, APP_NAME);
        awaitRegistration(api);
        // The error event was collected before the instance existed; this flush sends it.
        api.collectEvent("Flush", true);
        // Other errors (events sent before registration) are reported under the same name.
        await("error event", () -> server.events(instanceId).stream().anyMatch(event ->
                "ResponseError".equals(event.optString("name"))
                        && "instance_ERROR_INCORRECT_SIGNATURE".equals(event.optString("value"))));
        assertNotNull(server.instance(instanceId).getString("instance_secret"));
    }
}
