/*
 * Sets a user id and checks it three ways: the server's stored instance gets it as last_user_id,
 * getLastUserId hands it back, and the login time handed back equals the server's
 * last_user_login_time.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.lanrabex.api.NotificationApi;

public class UserIdTest extends LibraryTest {

    @Test
    public void userIdIsStoredSentToTheServerAndReadBack() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        assertEquals("", server.instance(instanceId).getString("last_user_id"));

        // The waiting call ends the thread it waited on.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        api.setUserId("user-7", true);
        awaitPoolThreadsEnded(threads);
        await("user id sent", () -> "user-7".equals(server.instance(instanceId).optString("last_user_id")));

        AtomicReference<Object[]> received = new AtomicReference<>();
        api.getLastUserId((id, loginTime) -> received.set(new Object[]{id, loginTime}));
        await("user id read", () -> received.get() != null);
        assertEquals("user-7", received.get()[0]);
        assertNotNull(received.get()[1]);
        JSONObject instance = server.instance(instanceId);
        // The cast relies on the listener passing loginTime as a Long.
        assertEquals(((Long) received.get()[1]).longValue(), instance.getLong("last_user_login_time"));
    }
}
