/*
 * Builds the push notification flow's states, covering INITIAL, PRE_SHOW, WAITING_FOR_CONTENT,
 * NOTIFIED, LANDED and COMPLETED, the widest set among the factories. The component injects the
 * dependencies in the constructor, including an alarm scheduler and a notification displayer that
 * only this factory holds, and each new state object then receives them. Most are passed as Lazy
 * so a state resolves them on first use. Context, session provider, request executor, request
 * factory and image loader are passed as resolved objects. Every call returns a fresh state.
 */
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

public class PushLogicStateFactory implements LogicStateFactory {
    @Inject
    public Context context;

    /**
     * Unlike the other factories, sessionProvider is injected directly rather than as Lazy. It is
     * therefore resolved when the component injects this factory.
     */
    @Inject
    public AppSessionProvider sessionProvider;

    @Inject
    public RequestExecutor requestManager;

    @Inject
    public RequestFactory requestFactory;

    @Inject
    public Lazy<EventsStorage> eventsStorage;

    @Inject
    public ImageLoader imageLoader;

    @Inject
    public Lazy<MessageDispatcher> messageDispatcher;

    /**
     * Only PushWaitingForContentState receives the alarm scheduler.
     */
    @Inject
    public Lazy<AlarmScheduler> alarmScheduler;

    /**
     * Passed to every push state except LandedState and CompletedNotifyState.
     */
    @Inject
    public Lazy<NotificationDisplayer> notificationDisplayer;

    @Inject
    public Lazy<NotifyApiSettings> apiSettings;

    @Inject
    public Lazy<NetworkManager> networkManager;

    /**
     * The component fills the fields here, before any state can be built from them.
     */
    public PushLogicStateFactory(@NonNull NotifyApiComponent component) {
        component.inject(this);
    }

    @Override
    @NonNull
    public NotifyLogicState getLogicStateFromName(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data) {
        switch (type) {
            case INITIAL:
                // This is lanrabex.pushstate.InitialState, not the lanrabex.state class the
                // banner factory uses. It also receives eventsStorage and notificationDisplayer.
                return new InitialState(
                        data,
                        messageDispatcher,
                        apiSettings,
                        eventsStorage,
                        notificationDisplayer,
                        networkManager);
            case PRE_SHOW:
                // PRE_SHOW and NOTIFIED receive the same dependency set in the same order,
                // including session provider, context, image loader and both request classes.
                return new PreShowState(
                        data,
                        messageDispatcher,
                        apiSettings,
                        eventsStorage,
                        notificationDisplayer,
                        sessionProvider,
                        context,
                        imageLoader,
                        requestManager,
                        requestFactory,
                        networkManager);
            case WAITING_FOR_CONTENT:
                // This constructor takes imageLoader second, ahead of the dispatcher, unlike the
                // other push states, so the argument order must match it exactly.
                return new PushWaitingForContentState(
                        data,
                        imageLoader,
                        messageDispatcher,
                        apiSettings,
                        eventsStorage,
                        notificationDisplayer,
                        alarmScheduler,
                        networkManager);
            case NOTIFIED:
                // NotifiedState is the only constructor here that takes the state enum itself as
                // an argument, and it is given NOTIFIED explicitly.
                return new NotifiedState(
                        NotifyLogicStateEnum.NOTIFIED,
                        data,
                        messageDispatcher,
                        apiSettings,
                        eventsStorage,
                        notificationDisplayer,
                        sessionProvider,
                        context,
                        imageLoader,
                        requestManager,
                        requestFactory,
                        networkManager);
            case LANDED:
                // This LandedState comes from lanrabex.pushstate and takes context after
                // requestFactory. That argument order differs from the banner LandedState, so the
                // two constructors can't be swapped.
                return new LandedState(
                        data, messageDispatcher, eventsStorage, requestManager, requestFactory, context, apiSettings, networkManager);
            case COMPLETED:
                // The same CompletedNotifyState class and arguments as the in-app factory uses.
                return new CompletedNotifyState(data, messageDispatcher, apiSettings, networkManager);
            default:
                // The banner and in-app value WAITING_FOR_CONTENT_AND_EVENT is not handled here
                // and lands in this default.
                throw new IllegalArgumentException(String.format(Locale.US, "Not supported type %s in NotifyPushLogicStateFactory", type));
        }
    }

}
