package lanrabex.factory;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.image.ImageLoader;
import lanrabex.notification.NotificationDisplayer;
import lanrabex.state.CompletedNotifyState;
import lanrabex.bus.MessageDispatcher;
import lanrabex.pushstate.InitialState;
import lanrabex.pushstate.LandedState;
import lanrabex.pushstate.NotifiedState;
import lanrabex.pushstate.PreShowState;
import lanrabex.pushstate.PushWaitingForContentState;
import lanrabex.request.RequestFactory;
import lanrabex.core.AlarmScheduler;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;

/**
 * Builds the state object for a push notification. This is the only factory that covers PRE_SHOW,
 * WAITING_FOR_CONTENT and NOTIFIED as well as COMPLETED.
 */
public class PushLogicStateFactory implements LogicStateFactory {
    @Inject
    public Context context;

    /**
     * Unlike the other factories, appConfig is injected directly rather than as Lazy. It is
     * therefore resolved when the component injects this factory.
     */
    @Inject
    public AppSessionProvider appConfig;

    @Inject
    public RequestExecutor requestManager;

    @Inject
    public RequestFactory timeProvider;

    @Inject
    public Lazy<EventsStorage> taskScheduler;

    @Inject
    public ImageLoader eventBus;

    @Inject
    public Lazy<MessageDispatcher> stateRepository;

    @Inject
    public Lazy<AlarmScheduler> settingsStore;

    @Inject
    public Lazy<NotificationDisplayer> cacheStore;

    @Inject
    public Lazy<NotifyApiSettings> apiSettings;

    @Inject
    public Lazy<NetworkManager> networkManager;

    public PushLogicStateFactory(@NonNull NotifyApiComponent component) {
        component.inject(this);
    }

    @Override
    @NonNull
    public NotifyLogicState getLogicStateFromName(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data) {
        switch (type) {
            case INITIAL:
                // This is lanrabex.pushstate.InitialState, not the lanrabex.state class the
                // banner factory uses. It also receives taskScheduler and cacheStore.
                return new InitialState(
                        data,
                        stateRepository,
                        apiSettings,
                        taskScheduler,
                        cacheStore,
                        networkManager);
            case PRE_SHOW:
                return new PreShowState(
                        data,
                        stateRepository,
                        apiSettings,
                        taskScheduler,
                        cacheStore,
                        appConfig,
                        context,
                        eventBus,
                        requestManager,
                        timeProvider,
                        networkManager);
            case WAITING_FOR_CONTENT:
                return new PushWaitingForContentState(
                        data,
                        eventBus,
                        stateRepository,
                        apiSettings,
                        taskScheduler,
                        cacheStore,
                        settingsStore,
                        networkManager);
            case NOTIFIED:
                // NotifiedState is the only state here that is given its own enum value as the
                // first constructor argument.
                return new NotifiedState(
                        NotifyLogicStateEnum.NOTIFIED,
                        data,
                        stateRepository,
                        apiSettings,
                        taskScheduler,
                        cacheStore,
                        appConfig,
                        context,
                        eventBus,
                        requestManager,
                        timeProvider,
                        networkManager);
            case LANDED:
                // This LandedState comes from lanrabex.pushstate and takes context after
                // timeProvider. That argument order differs from the banner LandedState, so the
                // two constructors can't be swapped.
                return new LandedState(
                        data, stateRepository, taskScheduler, requestManager, timeProvider, context, apiSettings, networkManager);
            case COMPLETED:
                return new CompletedNotifyState(data, stateRepository, apiSettings, networkManager);
            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Not supported type %s in NotifyPushLogicStateFactory", type));
        }
    }

}
