/*
 * Turns activity start and stop callbacks into messages on the manager returned by
 * InternalFactory.getManager for the stored context, with the activity as the message argument.
 * The other lifecycle callbacks do nothing. The tracker only receives callbacks once it is
 * registered with the Application, and that registration is not done here.
 */
package lanrabex.component;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Module;

import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import ru.pelraro.notify.core.api.InternalFactory;

@Module
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final Context context;

    public ActivityLifecycleTracker(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The manager is looked up from the context on every callback rather than cached, and the
        // message carries the started activity so a receiver can add it to its set of visible
        // activities.
        InternalFactory.getManager(context).post(MessageHelper.createMessage(MessageType.APP_STATE_TRACKER_ACTIVITY_STARTED, activity));
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // This mirrors the start message, so a receiver can pair each stop with the activity that
        // started earlier.
        InternalFactory.getManager(context).post(MessageHelper.createMessage(MessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED, activity));
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

}
