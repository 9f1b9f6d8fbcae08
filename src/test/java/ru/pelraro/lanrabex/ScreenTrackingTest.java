/*
 * Runs an app whose resources turn on activity and fragment tracking, maps a test activity and
 * fragment to tracking names, and drives both through their lifecycles under Robolectric. It then
 * checks that the uploaded start, stop, attach and detach events carry the mapped names as their
 * values. The @Config application swaps in TrackingApp, so the library reads its overridden
 * strings rather than the defaults.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;

@Config(application = ScreenTrackingTest.TrackingApp.class)
public class ScreenTrackingTest extends LibraryTest {

    @Test
    public void screensBecomeEventsUnderTheirMappedNames() throws Exception {
        // The app initializes the library itself, so that it reads the app's own resources.
        NotificationFactory.initialize(context);
        NotificationApi api = NotificationFactory.get(context);
        String instanceId = awaitRegistration(api);
        Map<Class, String> names = new HashMap<>();
        names.put(HomeActivity.class, "Home");
        names.put(CardFragment.class, "Card");
        api.setTrackingNameMap(names);

        // setup() brings the activity to resumed. The fragment is added with commitNow so that it
        // is attached before the activity is paused, stopped and destroyed, and the destroy
        // detaches it.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(new CardFragment(), "card").commitNow();
        controller.pause().stop().destroy();
        // An immediate event makes the next report carry the screen events along.
        api.collectEvent("Flush", true);
        await("upload", () -> CollectEventTest.find(server.events(instanceId), "Flush") != null);

        List<JSONObject> events = server.events(instanceId);
        assertEquals("Home", CollectEventTest.find(events, "NotifyActivityStarted").getString("value"));
        assertEquals("Home", CollectEventTest.find(events, "NotifyActivityStopped").getString("value"));
        assertEquals("Card", CollectEventTest.find(events, "NotifyFragmentAttached").getString("value"));
        assertEquals("Card", CollectEventTest.find(events, "NotifyFragmentDetached").getString("value"));
    }

    public static class HomeActivity extends FragmentActivity {
    }

    public static class CardFragment extends Fragment {
    }

    /** An app whose own resources turn the library's screen tracking on, as an app's strings.xml does. */
    public static class TrackingApp extends Application {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once and then kept, so every caller gets the same Resources object. It shares
            // the base object's assets, display metrics and configuration.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the two tracking flags are forced to "true"; every other string id
                        // falls through to the real resources.
                        return id == R.string.lanrabex_tracking_activity || id == R.string.lanrabex_tracking_fragment
                                ? "true" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }
}
