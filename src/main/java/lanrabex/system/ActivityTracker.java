/*
 * Listens to the lifecycle of the application's activities. When a string resource enables it, it
 * collects an event with the activity name on each start and stop. It registers itself with the
 * Application in its constructor. When fragment tracking is enabled, it attaches a FragmentTracker
 * to each FragmentActivity as that activity is created. Both switches are read once, at
 * construction.
 */
package lanrabex.system;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final Context context;
    public final boolean activityTrackingEnabled;

    public Map<Class, String> nameOverrides = Collections.emptyMap();

    @Nullable
    public FragmentTracker fragmentTracker;

    @Inject
    public ActivityTracker(@NonNull Context context) {
        this.context = context;
        // Set before registering, so the field is ready when callbacks arrive. The cast requires
        // the application context to be an Application.
        this.activityTrackingEnabled = isActivityTrackingEnabled();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);

        if (isFragmentTrackingEnabled()) {
            fragmentTracker = new FragmentTracker(context);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The true flag registers the callbacks recursively, so child fragments are tracked too.
        // Activities that are not a FragmentActivity are skipped.
        if (activity instanceof FragmentActivity && fragmentTracker != null) {
            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentTracker, true);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activityTrackingEnabled) {
            NotificationFactory.get(context).collectEvent("NotifyActivityStarted", getActivityName(activity));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activityTrackingEnabled) {
            NotificationFactory.get(context).collectEvent("NotifyActivityStopped", getActivityName(activity));
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public final boolean isActivityTrackingEnabled() {
        String trackingStatus = context.getString(R.string.lanrabex_tracking_activity);
        // Boolean.valueOf yields true only for the text true in any letter case. Any other value,
        // such as yes or 1, disables tracking.
        return Boolean.valueOf(trackingStatus);
    }

    public final boolean isFragmentTrackingEnabled() {
        String trackingStatus = context.getString(R.string.lanrabex_tracking_fragment);
        return Boolean.valueOf(trackingStatus);
    }

    @NonNull
    public final String getActivityName(@NonNull Activity activity) {
        // Names are chosen in this order: a NameProvider's own name, then an entry in
        // nameOverrides, then the class simple name. A provider or override that gives null falls
        // through to the simple name, but an empty string is kept.
        String activityName = null;

        if (activity instanceof NameProvider) {
            activityName = ((NameProvider) activity).getName();
        } else if (nameOverrides.containsKey(activity.getClass())) {
            activityName = nameOverrides.get(activity.getClass());
        }

        if (activityName == null) {
            activityName = activity.getClass().getSimpleName();
        }

        return activityName;
    }
}
