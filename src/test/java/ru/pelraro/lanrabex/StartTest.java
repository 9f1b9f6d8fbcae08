/*
 * Starts the library and checks that it registers its instance under the test application's id and
 * name. It then checks that the server's answer changes the next registration request. That second
 * body, sent because of setUserId, must drop instance_secret and carry a positive config_time. It
 * must also report the new user, with a login time within a minute of that config time.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import ru.pelraro.lanrabex.api.NotificationApi;

public class StartTest extends LibraryTest {

    @Test
    public void providerStartsTheLibraryAndItRegistersWithTheServer() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitVerifiedRegistration(api);
        JSONObject instance = server.instance(instanceId);
        assertEquals(APP_ID, instance.getString("application_id"));
        assertEquals(APP_NAME, instance.getString("application"));
        assertTrue(server.requests().contains("PUT /api/instance/" + instanceId));

        // The answer is applied: the next instance request no longer carries the confirmed instance
        // secret, sends back the answer's server time as its config time and stamps the user's
        // login in server time (the stand-in's clock is not Robolectric's).
        api.setUserId("user-1", false);
        // The wait needs exactly two bodies: the registration and the request that setUserId
        // caused.
        await("next instance request", () -> server.instanceBodies(instanceId).size() == 2);
        List<JSONObject> bodies = server.instanceBodies(instanceId);
        assertTrue(bodies.get(0).has("instance_secret"));
        assertFalse(bodies.get(0).has("config_time"));
        assertFalse(bodies.get(1).has("instance_secret"));
        assertTrue(bodies.get(1).getLong("config_time") > 0);
        assertEquals("user-1", bodies.get(1).getString("last_user_id"));
        assertTrue(Math.abs(bodies.get(1).getLong("last_user_login_time") - bodies.get(1).getLong("config_time")) < 60000);
    }
}
