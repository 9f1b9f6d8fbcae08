/*
 * Checks debug mode. After enableDebugMode, a value set with setDebugParam replaces device_model
 * in the instance request. getDebugParam reads back both overrides and real values such as the
 * instance id, and the request carries debug_mode 1.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;

public class DebugModeTest extends LibraryTest {

    @Test
    public void aDebugParamReplacesItsKeyInTheInstanceRequest() throws Exception {
        NotificationApi api = start();
        // Debug settings are made before registration is awaited, so the registered instance
        // already carries them.
        NotificationFactory.enableDebugMode();
        NotificationFactory.setDebugParam("device_model", "Debug Phone");
        assertEquals("Debug Phone", NotificationFactory.getDebugParam("device_model"));
        assertEquals(api.getInstanceId(), NotificationFactory.getDebugParam("instance_id"));

        String instanceId = awaitRegistration(api);
        JSONObject instance = server.instance(instanceId);
        assertEquals("Debug Phone", instance.getString("device_model"));
        assertEquals(1, instance.getInt("debug_mode"));
    }
}
