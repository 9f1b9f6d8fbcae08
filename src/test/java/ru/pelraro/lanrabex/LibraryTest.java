/*
 * Base for the library's Robolectric tests. Before each test it starts a StandInServer and
 * registers the app on it. It writes the app's id, secret, name, sender and the server's URL into
 * the package's manifest meta-data, fixes ANDROID_ID, installs TestPlatform as the push platform
 * and initialises WorkManager. A subclass then calls start() to create the init provider and get
 * the API. It uses await() and its wrappers to run the main looper's clock until the server or the
 * system shadows show the expected effect. stopHost stops the server after every test.
 */
package ru.pelraro.lanrabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.api.OnResultListener;
import ru.pelraro.notify.core.utils.LogReceiver;
import ru.pelraro.lanrabex.utils.NotifyInitProvider;
import stubs.server.StandInServer;

/**
 * Hosts the library as an app does: the app's settings in its manifest meta-data, the provider
 * created at start, and the stand-in server as the backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTest {

    /**
     * The server gets these credentials in startHost and the same values go into the meta-data, so
     * the library's requests match what the server knows. SERVER_ID is also what
     * TestPlatform.getId returns and the sender tests pass with delivered pushes.
     */
    public static final String APP_ID = "test-app-id";
    public static final String APP_SECRET = "test-app-secret";
    public static final String APP_NAME = "TestApp";
    public static final String SERVER_ID = "test-sender";

    protected Application context;
    /**
     * Tests change its token and read its deleted count to drive and observe the library's
     * push-token handling.
     */
    protected final TestPlatform platform = new TestPlatform();
    protected StandInServer server;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A fresh server for each test; stopHost stops it, so no registrations or events carry
        // over between tests.
        server = StandInServer.start();
        server.addApplication(APP_ID, APP_SECRET, APP_NAME);
        // Robolectric's mutable package info lets the meta-data be written at run time; it must be
        // in place before start() creates the provider.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // The test manifest may declare no meta-data, which leaves the bundle null, so one is
        // created before keys are put into it.
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        Bundle metaData = info.applicationInfo.metaData;
        metaData.putString("ru.pelraro.lanrabex.application_name", APP_NAME);
        metaData.putString("ru.pelraro.lanrabex.application_id", APP_ID);
        metaData.putString("ru.pelraro.lanrabex.application_secret", APP_SECRET);
        metaData.putString("ru.pelraro.lanrabex.server_id", SERVER_ID);
        // Points the library at the local server, so every request it makes can be checked through
        // server.requests() and related calls.
        metaData.putString("ru.pelraro.lanrabex.api_url", server.baseUrl());
        // Gives the device a fixed ANDROID_ID, so every run sees the same value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Set before start(), so the library takes its token, id and name from TestPlatform.
        NotificationFactory.setPlatformManagers(platform);
        // WorkManager is initialised by hand with a default configuration; NetworkChangeTest reads
        // the work the library scheduled on it.
        WorkManager.initialize(context, new Configuration.Builder().build());
        // Boolean.getBoolean reads a JVM system property. Running with -Dlanrabex.log=true prints
        // the library's log lines to standard output; otherwise nothing is printed.
        if (Boolean.getBoolean("lanrabex.log")) {
            NotificationFactory.setLogReceiver(new LogReceiver() {
                public void d(String t, String m) { System.out.println("D/" + t + ": " + m); }
                public void e(String t, String m) { System.out.println("E/" + t + ": " + m); }
                public void e(String t, String m, Throwable x) { System.out.println("E/" + t + ": " + m + " " + x); }
                public void v(String t, String m) { System.out.println("V/" + t + ": " + m); }
                public void v(String t, String m, Throwable x) { System.out.println("V/" + t + ": " + m + " " + x); }
            });
        }
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Creates the provider as Android does at process start, then takes the API. */
    protected NotificationApi start() {
        // setupContentProvider creates the provider under this authority and calls its onCreate,
        // as process start would.
        Robolectric.setupContentProvider(NotifyInitProvider.class, "ru.pelraro.lanrabex.notifyinitprovider");
        return NotificationFactory.get(context);
    }

    /** Lets time pass on the main looper (and the clock the core thread reads) until the condition holds. */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        // Up to 600 rounds of 1013 ms of looper time plus 20 ms of real sleep. That allows about
        // 608 s of simulated time and at least 12 s of wall time before the test fails with the
        // condition's name.
        for (int i = 0; i < 600; i++) {
            // The condition is checked before any time passes, so one that already holds returns
            // without moving the clock.
            if (condition.call()) {
                return;
            }
            // Steps that don't divide the library's round delays, so that time moves past them.
            ShadowLooper.idleMainLooper(1013, TimeUnit.MILLISECONDS);
            // The real sleep gives the library's background threads and the server time to run,
            // because idling the looper only moves the simulated clock.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for the stand-in server to have answered the instance registration. */
    protected String awaitRegistration(NotificationApi api) throws Exception {
        // The id is read once before waiting, so the lambda looks for this exact instance on the
        // server.
        final String instanceId = api.getInstanceId();
        await("registration", () -> server.instance(instanceId) != null);
        return instanceId;
    }

    /**
     * Waits for the registration and for the library to keep the server's confirmation of it,
     * which is what verifies the installation (lanrabex.device.DeviceIdentity).
     */
    protected String awaitVerifiedRegistration(NotificationApi api) throws Exception {
        String instanceId = awaitRegistration(api);
        // The instance reaching the server is not enough; the library keeps the confirmation only
        // after it handles the response, which can come later.
        await("installation verified", () -> InternalFactory.isInstallationVerified(context));
        return instanceId;
    }

    /**
     * The app comes to the foreground an hour on: the library's clock starts near zero under
     * Robolectric, and the in-app and banner fetches on opening are due an hour after the last one.
     */
    protected static void openAppAnHourLater() {
        // Moves the main looper's clock an hour forward, running any tasks that fall due in
        // between, before the activity starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        // setup() takes the activity through create, start and resume, which brings the app to the
        // foreground.
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** Waits for the next activity the app was asked to start, and returns its intent. */
    protected Intent awaitStartedActivity() throws Exception {
        // A one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes the intent from the queue, so only the call inside the condition sees it.
        final Intent[] started = new Intent[1];
        await("started activity", () -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the pool threads that were not alive in the snapshot to end. */
    protected void awaitPoolThreadsEnded(Set<Thread> before) throws Exception {
        // Names starting with pool- come from the Executors default thread factory. Any such
        // thread absent from the snapshot counts as started since then and must have ended.
        await("pool threads ended", () -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The app's push platform: hands out the token it holds. */
    public static class TestPlatform implements PlatformManager {
        /**
         * volatile, because the library reads the token on its own threads while the test thread
         * changes it.
         */
        public volatile String token = "push-token-1";
        /**
         * Counts deleteToken calls; PushTokenTest expects exactly 1 after one deletePushToken.
         */
        public volatile int deleted;

        @Override public boolean isPlatformAvailable(Context context) { return true; }
        @Override public String getId(Context context) { return SERVER_ID; }
        @Override public String getAdvertisingId(Context context) { return null; }
        /**
         * Answers at once on the caller's thread with the token held now, whatever sender id is
         * passed.
         */
        @Override public void getToken(Context context, String senderId, OnResultListener<String> listener) { listener.onSuccess(token); }
        /**
         * Also clears the token, so a later getToken hands null to its listener.
         */
        @Override public void deleteToken(Context context) { deleted++; token = null; }
        @Override public void enable(Context context) { }
        @Override public String getStatus(Context context) { return "available"; }
        @Override public String getName() { return "firebase"; }
    }

    protected static void idleMain() {
        // Runs every task already due on the main looper without moving its clock, unlike await,
        // which moves time forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
