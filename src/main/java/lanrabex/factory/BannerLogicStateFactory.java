/*
 * Maps a NotifyLogicStateEnum value to a new banner state object, built from the given
 * NotifyLogicData and the dependencies injected into this factory. The constructor fills every
 * @Inject field through the component, so getLogicStateFromName can only run on a fully built
 * instance. Each call creates a fresh state, and no state object is cached or shared between
 * calls.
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
import lanrabex.request.RequestFactory;
import lanrabex.state.BannerWaitingState;
import lanrabex.state.InitialState;
import lanrabex.state.LandedState;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;

public class BannerLogicStateFactory implements LogicStateFactory {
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

    @Inject
    public Lazy<MessageDispatcher> messageDispatcher;

    @Inject
    public Lazy<NotifyApiSettings> apiSettings;

    @Inject
    public Lazy<NetworkManager> networkManager;

    /**
     * Injection happens here in the constructor, so every field is set before the factory can be
     * used to build states.
     */
    public BannerLogicStateFactory(NotifyApiComponent component) {
        component.inject(this);
    }

    @Override
    @NonNull
    public NotifyLogicState getLogicStateFromName(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data) {
        // Only INITIAL, WAITING_FOR_CONTENT_AND_EVENT and LANDED are handled. Any other value,
        // such as COMPLETED (which the push and in-app factories accept), reaches the default and
        // throws IllegalArgumentException.
        switch (type) {
            case INITIAL:
                // The Lazy wrappers are passed on unresolved, so the state decides when the
                // dispatcher, settings and network manager get created.
                return new InitialState(data, messageDispatcher, apiSettings, networkManager);
            case WAITING_FOR_CONTENT_AND_EVENT:
                return new BannerWaitingState(data, messageDispatcher, imageLoader, apiSettings, networkManager);
            case LANDED:
                return new LandedState(data, context, messageDispatcher, sessionProvider, eventsStorage, requestManager, requestFactory, apiSettings, networkManager);
            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Not supported type %s in NotifyBannerLogicStateFactory", type));
        }
    }
}
