/*
 * Dagger factory that builds a new ActivityTracker on each get call. Because the constructor
 * registers lifecycle callbacks, every call adds another registration.
 */
package lanrabex.system;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivityTrackerFactory implements Factory<ActivityTracker> {

    public final Provider<Context> contextProvider;

    public ActivityTrackerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public ActivityTracker get() {
        return new ActivityTracker(contextProvider.get());
    }
}
