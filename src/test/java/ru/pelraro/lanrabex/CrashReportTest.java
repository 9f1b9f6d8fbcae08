/*
 * Checks how exceptions thrown by app callbacks on the library's core thread are handled. Normally
 * the library catches them, passes them to the listener set with setUncaughtExceptionListener, and
 * reports an UnhandledException event to the server. After enableCrashMode the exception ends the
 * core thread instead. The listener fills two parallel lists, so an error's index also finds its
 * thread.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;

public class CrashReportTest extends LibraryTest {

    @Test
    public void anExceptionOnTheLibraryThreadReachesTheAppAndTheServer() throws Exception {
        // The same index in both lists pairs an error with its thread. The lists are copy-on-write
        // because the listener runs off the test thread.
        List<Thread> threads = new CopyOnWriteArrayList<>();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        NotificationFactory.setUncaughtExceptionListener((thread, error) -> {
            threads.add(thread);
            errors.add(error);
        });
        NotificationApi api = start();
        String instanceId = awaitRegistration(api);

        // The app's listener fails on the library's core thread.
        api.queryStoredEvents(events -> { throw new IllegalStateException("listener failed"); });
        await("crash event", () -> CollectEventTest.find(server.events(instanceId), "UnhandledException") != null);
        // The thread is found by the error's message, since other errors may have reached the
        // listener too.
        assertEquals("lanrabex_core", threads.get(messages(errors).indexOf("listener failed")).getName());
        // The event value begins with the thread name, a newline, and then the exception's
        // toString.
        assertTrue(CollectEventTest.find(server.events(instanceId), "UnhandledException").getString("value")
                .startsWith("lanrabex_core\njava.lang.IllegalStateException: listener failed"));

        // In crash mode the exception is let through: it ends the core thread and reaches the app.
        NotificationFactory.enableCrashMode();
        api.queryStoredEvents(events -> { throw new IllegalStateException("listener failed again"); });
        // A thread that is no longer alive shows the exception ended it instead of being caught.
        await("crash", () -> {
            int crash = messages(errors).indexOf("listener failed again");
            return crash >= 0 && !threads.get(crash).isAlive();
        });
        assertEquals("lanrabex_core", threads.get(messages(errors).indexOf("listener failed again")).getName());
    }

    /**
     * Keeps the order of errors, so indexOf on the result can be used as an index into the threads
     * list.
     */
    private static List<String> messages(List<Throwable> errors) {
        List<String> messages = new ArrayList<>();
        for (Throwable error : errors) {
            messages.add(error.getMessage());
        }
        return messages;
    }
}
