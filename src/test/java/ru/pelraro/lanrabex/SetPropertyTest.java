/*
 * Sets properties through each of the API's property setters and checks that every one reaches the
 * server as an event with storage "property". Each event is named by the property name, with any
 * prefix joined on. The flush event itself goes up with storage "event", which tells the two kinds
 * apart.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.NotificationApi;

public class SetPropertyTest extends LibraryTest {

    @Test
    @SuppressWarnings("deprecation")
    public void propertiesAreUploadedWithPropertyStorage() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);

        api.setProperty("Plan", "gold");
        api.setPropertyParams("Profile_", Collections.singletonMap("age", "30"));
        Map<String, Object> objects = new HashMap<>();
        objects.put("width", 3);
        objects.put("height", 4);
        // The Integer values put here are compared below as the strings "3" and "4".
        api.setPropertyObjects("Screen_", objects);
        api.setPropertyBatch(Collections.<String, Object>singletonMap("Theme", "dark"));
        // An immediate event makes the next report carry the stored properties along.
        api.collectEvent("Flush", true);
        await("upload", () -> CollectEventTest.find(server.events(instanceId), "Flush") != null);

        List<JSONObject> events = server.events(instanceId);
        assertProperty(events, "Plan", "gold");
        assertProperty(events, "Profile_age", "30");
        assertProperty(events, "Screen_width", "3");
        assertProperty(events, "Screen_height", "4");
        assertProperty(events, "Theme", "dark");
        assertEquals("event", CollectEventTest.find(events, "Flush").getString("storage"));
    }

    /**
     * If no event of that name is found, the call on the result fails the test. Otherwise both its
     * storage and its value must match.
     */
    private static void assertProperty(List<JSONObject> events, String name, String value) throws Exception {
        JSONObject property = CollectEventTest.find(events, name);
        assertEquals("property", property.getString("storage"));
        assertEquals(value, property.getString("value"));
    }
}
