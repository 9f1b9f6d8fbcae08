/*
 * Dagger factory that creates a new EventDbHelper from the injected Context on every get() call,
 * without caching anything.
 */
package lanrabex.events;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.storage.eventsdb.EventDbHelper;

public final class EventsStoreFactory implements Factory<EventDbHelper> {

    public final Provider<Context> contextProvider;

    public EventsStoreFactory(Provider<Context> contextProvider)
    {
        this.contextProvider = contextProvider;
    }

    @Override
    public EventDbHelper get() {
        Context context = contextProvider.get();
        return new EventDbHelper(context);
    }

}
