/*
 * Registers the test application under a different secret so that the setUserProperty request is
 * refused. It then checks that the listener gets onFailed with a message naming
 * INCORRECT_SIGNATURE.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.UserProperty;

public class UserPropertyFailureTest extends LibraryTest {

    @Test
    public void anAnswerOtherThanAcceptedIsAFailure() throws Exception {
        // The server knows the application under another secret, so it answers ERROR.
        server.addApplication(APP_ID, "another-secret", APP_NAME);
        NotificationApi api = start();
        UserPropertyTest.ResultListener listener = new UserPropertyTest.ResultListener();
        api.setUserProperty(new UserProperty("tier", "gold"), listener);
        await("result", () -> listener.result.get() != null);

        // The result string is also the assertion message, so a failure shows what the listener
        // actually received.
        assertTrue(listener.result.get(), listener.result.get().contains("INCORRECT_SIGNATURE"));
    }
}
