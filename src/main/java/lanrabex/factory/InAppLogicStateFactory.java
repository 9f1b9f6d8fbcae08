/*
 * Builds in-app message state objects for a NotifyLogicStateEnum value, pairing the given
 * NotifyLogicData with dependencies the component injects in the constructor. Unlike the banner
 * factory, it also handles COMPLETED by reusing the shared CompletedNotifyState. The method
 * declares NotifyGcmMessage.IllegalContentException as the interface allows, so callers must catch
 * or propagate it. Each call returns a new state object.
 */
package lanrabex.factory;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Locale;

import javax.inject.Inject;

import lanrabex.bus.MessageDispatcher;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.image.ImageLoader;
import lanrabex.inapp.state.InitialInAppState;
import lanrabex.inapp.state.LandedInAppState;
import lanrabex.inapp.state.WaitingInAppState;
import lanrabex.state.CompletedNotifyState;
import lanrabex.request.RequestFactory;
import lanrabex.core.HandlerProvider;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;

public class InAppLogicStateFactory implements LogicStateFactory {
    @Inject
    public Context context;

    @Inject
    public Lazy<AppSessionProvider> sessionProvider;

    @Inject
    public RequestExecutor requestManager;

    @Inject
    public RequestFactory requestFactory;

    @Inject
    public Lazy<EventsStorage> eventsStorage;

    @Inject
    public ImageLoader imageLoader;

    /**
     * Injected eagerly rather than as Lazy, so it is resolved when the component injects this
     * factory.
     */
    @Inject
    public HandlerProvider handlerProvider;

    @Inject
    public Lazy<MessageDispatcher> messageDispatcher;

    @Inject
    public Lazy<NotifyApiSettings> apiSettings;

    @Inject
    public Lazy<NetworkManager> networkManager;

    public InAppLogicStateFactory(NotifyApiComponent component) {
        component.inject(this);
    }

    @Override
    @NonNull
    public NotifyLogicState getLogicStateFromName(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data)
            throws NotifyGcmMessage.IllegalContentException {
        // INITIAL, WAITING_FOR_CONTENT_AND_EVENT, LANDED and COMPLETED are covered. The push-only
        // values PRE_SHOW, WAITING_FOR_CONTENT and NOTIFIED fall to the default and throw
        // IllegalArgumentException.
        switch (type) {
            case INITIAL:
                return new InitialInAppState(data, messageDispatcher, apiSettings, networkManager);
            case WAITING_FOR_CONTENT_AND_EVENT:
                // WaitingInAppState is the only state built here that receives handlerProvider,
                // and it receives the most dependencies.
                return new WaitingInAppState(data, messageDispatcher, handlerProvider, eventsStorage, sessionProvider, imageLoader, apiSettings, networkManager);
            case LANDED:
                return new LandedInAppState(data, context, messageDispatcher, sessionProvider, eventsStorage, requestManager, requestFactory, apiSettings, networkManager);
            case COMPLETED:
                // CompletedNotifyState comes from lanrabex.state and is shared with the push
                // factory. It needs only the data, dispatcher, settings and network manager.
                return new CompletedNotifyState(data, messageDispatcher, apiSettings, networkManager);
            default:
                // Locale.US keeps the message text stable whatever the device locale, and the
                // factory name in it shows which flow rejected the value.
                throw new IllegalArgumentException(String.format(Locale.US, "Not supported type %s in NotifyInAppLogicStateFactory", type));
        }
    }

}
