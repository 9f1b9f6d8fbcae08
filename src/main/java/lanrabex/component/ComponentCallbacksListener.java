/*
 * Listens for system memory callbacks once initialize() registers it on the context. It reports
 * only severe trim levels, both as an APP_ON_LOW_MEMORY message on the dispatcher and as an
 * OnLowMemory analytics event. Configuration changes and onLowMemory are ignored.
 */
package lanrabex.component;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import dagger.Lazy;

import javax.inject.Inject;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.core.Initializable;
import lanrabex.session.Logger;

public class ComponentCallbacksListener implements ComponentCallbacks2, Initializable {
    private static final String TAG = "ComponentCallbacksListener";

    public final Context context;
    public final MessageDispatcher eventBus;
    public final Lazy<EventManager> analytics;

    @Inject
    public ComponentCallbacksListener(@NonNull MessageDispatcher eventBus, @NonNull Context context, @NonNull Lazy<EventManager> analytics) {
        this.context = context;
        this.eventBus = eventBus;
        this.analytics = analytics;
    }

    @Override
    public void initialize() {
        // No callbacks arrive before this registration.
        context.registerComponentCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // With the platform values TRIM_MEMORY_RUNNING_CRITICAL (15) and TRIM_MEMORY_COMPLETE
        // (80), level 15 or 80 is reported. Level 20 (UI_HIDDEN) or 60 (MODERATE) is only logged.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Logger.logErrorMessage(TAG, "On low memory");
            eventBus.post(MessageHelper.createMessage(MessageType.APP_ON_LOW_MEMORY, level));
            // The trim level is passed as the event's second argument and no session id is given.
            // The analytics object is created on its first use here.
            analytics.get().collectEvent("OnLowMemory", level, null, null, 1);
        }
        // Every level, including the reported ones, reaches this verbose log.
        Logger.logVerboseFormat(TAG, "On trim memory: %s", level);
    }

}
