/*
 * Checks that NotificationFactory.reset wipes what the library keeps for an installation:
 * afterwards getLastUserId answers null, and an event collected before the reset never reaches the
 * server while one collected after it does.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;

public class ResetTest extends LibraryTest {

    @Test
    public void resetDropsTheStoredUserAndTheEventsNotYetSent() throws Exception {
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);
        api.setUserId("user-1", true);
        api.collectEvent("BeforeReset");

        NotificationFactory.reset(context);
        // The sentinel tells "no answer yet" apart from the null answer expected below; starting
        // from null, the wait would pass before the callback ran.
        AtomicReference<String> userId = new AtomicReference<>("unanswered");
        api.getLastUserId((id, loginTime) -> userId.set(id));
        await("user id", () -> !"unanswered".equals(userId.get()));
        assertNull(userId.get());

        // The event storage clears its queue on its own thread: an event collected before that
        // thread has run the reset is dropped with the rest, so the app collects after it.
        Thread.sleep(500);
        api.collectEvent("AfterReset", true);
        await("upload", () -> CollectEventTest.find(server.events(instanceId), "AfterReset") != null);
        assertNull(CollectEventTest.find(server.events(instanceId), "BeforeReset"));
    }
}
