/*
 * Handles a banner that has landed. It checks that the session is in the foreground and that each
 * banner icon points to a known landing. It reacts to icon taps by opening the tapped landing and
 * running that icon's open actions. Messages other than icon actions go to the superclass, whose
 * result is remapped so that a completed outcome returns to waiting. resolveNextState and the
 * icon-action path read the same banner landing map, keyed by icon landing id.
 */
package lanrabex.state;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.request.RequestFactory;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;

public class LandedState extends NotifyLandedState {

    /**
     * Only these landing types are opened from an icon action; any other type yields null.
     */
    public static final List<Landing.LandingType> allowedLandingTypes = Arrays.asList(
            Landing.LandingType.DEEPLINK,
            Landing.LandingType.WEBLINK,
            Landing.LandingType.OPEN_MAIN);

    public final Lazy<AppSessionProvider> sessionLazy;

    public LandedState(NotifyLogicData logicData,
                       Context context,
                       Lazy<MessageDispatcher> dispatcher,
                       Lazy<AppSessionProvider> sessionLazy,
                       Lazy<EventsStorage> eventsStorage,
                       RequestExecutor requestExecutor,
                       RequestFactory requestFactory,
                       Lazy<NotifyApiSettings> settings,
                       Lazy<NetworkManager> network) {
        super(NotifyLogicStateEnum.LANDED, logicData, dispatcher, eventsStorage, requestExecutor, requestFactory, context, settings, network);
        this.sessionLazy = sessionLazy;
    }

    /**
     * Left empty, so this state does no preparation before a message is handled.
     */
    @Override
    public void onBeforeHandle() {
        // pass
    }

    @Override
    @NonNull
    public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        // With the app session in the background, the banner cannot stay landed and goes back to
        // waiting before any icon is checked.
        if (!sessionLazy.get().getSession().foreground) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }
        // Every icon's landing id must be found in the landing map; one missing id goes back to
        // waiting. With no icons the state stays LANDED.
        for (Notification.Icon icon : logicData.message.getBanner().getIcons()) {
            final String id = icon.getLandingId();
            final Landing landing = logicData.message.getBanner().getLandings().get(id);
            if (landing == null) {
                return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
            }
        }
        return NotifyLogicStateEnum.LANDED;
    }

    @Override
    @Nullable
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType type, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        final NotifyLogicStateEnum nextState;

        switch (type) {
            case NOTIFY_MANAGER_ICON_ACTION:
                final Bundle args = MessageHelper.getArg(message, 0);
                final String id  = args.getString("activity_id");

                // A missing or empty activity id cannot match a landing, so the message yields
                // null.
                if (TextUtils.isEmpty(id)) {
                    nextState = null;
                    break;
                }

                final Landing landing = getLandings().get(id);

                if (landing == null) {
                    nextState = null;
                    break;
                }
                if (allowedLandingTypes.contains(landing.getLandingType())) {
                    NotifyLogicStateEnum handleActionNextState = handleLanding(landing);

                    // Open actions run only when handleLanding gives a state; with a null result,
                    // no icon actions run.
                    if (handleActionNextState != null) {
                        Notification.Icon openingIcon = null;
                        // The first icon whose landing id equals the tapped id supplies the
                        // actions. With no match, none run, and absent open_actions become the
                        // empty action list.
                        for (Notification.Icon icon : logicData.message.getBanner().getIcons()) {
                            if (id.equals(icon.getLandingId())) {
                                openingIcon = icon;
                                break;
                            }
                        }
                        if (openingIcon != null) {
                            handleActions(openingIcon.open_actions == null ? NotifyGcmMessage.EMPTY_ACTIONS : openingIcon.open_actions);
                        }
                    }
                    // A completed landing keeps this banner LANDED rather than finishing it, while
                    // null or any other state is returned as is.
                    nextState = handleActionNextState == NotifyLogicStateEnum.COMPLETED ? NotifyLogicStateEnum.LANDED : handleActionNextState;
                } else {
                    nextState = null;
                }
                return nextState;
            default:
                // The superclass result is remapped: COMPLETED becomes
                // WAITING_FOR_CONTENT_AND_EVENT, null becomes LANDED, and any other state passes
                // through.
                nextState = super.handleMessage(type, message);
                if (nextState == NotifyLogicStateEnum.COMPLETED) {
                    return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
                } else if (nextState != null) {
                    return nextState;
                }
                return NotifyLogicStateEnum.LANDED;
        }
        // Reached only through the breaks for an empty id or an unknown landing, so the value here
        // is null.
        return nextState;
    }

    @Override
    public Map<String, Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
        // The same landing map that resolveNextState checks, keyed by landing id.
        return logicData.message.getBanner().getLandings();
    }
}
