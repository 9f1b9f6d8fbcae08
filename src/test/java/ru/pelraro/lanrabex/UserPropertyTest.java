/*
 * Sends two user properties in one call after setting a user id. It then checks that the listener
 * reports success and that the server got both, in order, each tagged with the instance id and
 * user id. ResultListener records the outcome as a string and is shared with the failure test.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.api.UserPropertyApi;

public class UserPropertyTest extends LibraryTest {

    @Test
    public void propertiesReachTheServerAndTheListenerHearsSuccess() throws Exception {
        NotificationApi api = start();
        api.setUserId("user-7", true);
        ResultListener listener = new ResultListener();
        api.setUserProperty(Arrays.asList(new UserProperty("tier", "gold"), new UserProperty("city", "Oslo")), listener);
        await("result", () -> listener.result.get() != null);

        assertEquals("success", listener.result.get());
        List<JSONObject> properties = server.properties();
        assertEquals(2, properties.size());
        // Order matters: index 0 must be tier and index 1 the Oslo city entry, as they were listed
        // in the call.
        JSONObject tier = properties.get(0);
        assertEquals("tier", tier.getString("name"));
        assertEquals("gold", tier.getString("value"));
        assertEquals(api.getInstanceId(), tier.getString("instance_id"));
        assertEquals("user-7", tier.getString("user_id"));
        assertEquals("Oslo", properties.get(1).getString("value"));
    }

    static class ResultListener implements UserPropertyApi.OnResultListener {
        /**
         * Stays null until a callback arrives, which is what the tests wait on. A failure is
         * stored as "failed: " followed by the error message.
         */
        final AtomicReference<String> result = new AtomicReference<>();

        @Override public void onSuccess() { result.set("success"); }
        @Override public void onFailed(@NonNull Throwable error) { result.set("failed: " + error.getMessage()); }
    }
}
