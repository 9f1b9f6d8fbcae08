package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationApi;

public class StartTest extends LibraryTest {

    @Test
    public void providerStartsTheLibraryAndItRegistersWithTheServer() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        JSONObject instance = server.instance(instanceId);
        assertEquals(APP_ID, instance.getString("application_id"));
        assertEquals(APP_NAME, instance.getString("application"));
        assertTrue(server.requests().contains("PUT /api/instance/" + instanceId));
    }
}
