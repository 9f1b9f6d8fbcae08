/*
 * Dagger factory that builds an EventsDbStorage from six injected providers. Each get() call asks
 * five providers for their current values and passes them straight to the constructor. The API
 * settings provider is not called at this point; it is wrapped in a Lazy, so the settings are
 * resolved only when the storage first asks for them.
 */
package lanrabex.events;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.storage.eventsdb.EventsDbStorage;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;

public final class EventsDatabaseFactory implements Factory<EventsDbStorage> {

    public final Provider<Context> contextProvider;
    public final Provider<SQLiteOpenHelper> helperProvider;
    public final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider;
    public final Provider<CoreState> coreStateProvider;
    public final Provider<MessageDispatcher> busProvider;
    public final Provider<NotifyApiSettings> apiSettingsProvider;

    public EventsDatabaseFactory(Provider<Context> contextProvider,
                                 Provider<SQLiteOpenHelper> helperProvider,
                                 Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider,
                                 Provider<CoreState> coreStateProvider,
                                 Provider<MessageDispatcher> busProvider,
                                 Provider<NotifyApiSettings> apiSettingsProvider)
    {
        this.contextProvider = contextProvider;
        this.helperProvider = helperProvider;
        this.exceptionHandlerProvider = exceptionHandlerProvider;
        this.coreStateProvider = coreStateProvider;
        this.busProvider = busProvider;
        this.apiSettingsProvider = apiSettingsProvider;
    }

    @Override
    public EventsDbStorage get() {
        Context context = contextProvider.get();
        SQLiteOpenHelper helper = helperProvider.get();
        Thread.UncaughtExceptionHandler exceptionHandler = exceptionHandlerProvider.get();
        CoreState coreState = coreStateProvider.get();
        MessageDispatcher messageBus = busProvider.get();
        // DoubleCheck.lazy delays apiSettingsProvider.get() until the first Lazy.get() and then
        // keeps that value; a new Lazy is made on every call, so each storage resolves its
        // settings separately.
        Lazy<NotifyApiSettings> apiSettingsLazy = DoubleCheck.lazy(apiSettingsProvider);
        return new EventsDbStorage(context, helper, exceptionHandler, coreState, messageBus, apiSettingsLazy);
    }

}
