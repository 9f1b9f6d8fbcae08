/*
 * Splits app time into foreground and background sessions, driven by messages from the dispatcher
 * it registers with in initialize(). An activity start switches to a new foreground session right
 * away. When the last started activity stops, a state check is scheduled 10 s later, and it
 * switches to background only if no activity has started in the meantime. Every startSession also
 * schedules an expiry check, which replaces a session that is too long with a new one in the same
 * mode. Sessions shorter than 10 s are replaced without posting STATE_CHANGED.
 */
package lanrabex.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import dagger.Lazy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.core.HandlerProvider;
import lanrabex.session.IdGenerator;
import lanrabex.session.Logger;

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public final class AppStateTracker implements AppSessionProvider, MessageHandler {

    /**
     * When the session being ended is shorter than this, it is swapped silently instead of being
     * reported with STATE_CHANGED.
     */
    private static final long SHORT_SESSION_DURATION_MS = 10000;
    /**
     * This is the gap between the last activity stopping and the background check. A start within
     * this gap cancels the check, so a quick stop-then-start keeps the foreground session.
     */
    private static final long CHECK_STATE_DELAY_MS = 10000;
    /**
     * This is 30 minutes for a foreground session, and the background limit below is 60 minutes.
     */
    private static final long FOREGROUND_SESSION_TIMEOUT_MS = 1800000;
    private static final long BACKGROUND_SESSION_TIMEOUT_MS = 3600000;
    private static final String TAG = "AppStateTracker";

    public final HandlerProvider handlerProvider;
    public final MessageDispatcher eventBus;
    /**
     * These are the activities that have started and not yet stopped. An empty set is what allows
     * the background switch.
     */
    public final Set<Activity> activities = new HashSet<>();
    public final Lazy<EventManager> analytics;
    public final Lazy<IdGenerator> idGenerator;
    public AppSession session;

    @Inject
    public AppStateTracker(
            @NonNull HandlerProvider handlerProvider,
            @NonNull MessageDispatcher eventBus,
            @NonNull Lazy<IdGenerator> idGenerator,
            @NonNull Lazy<EventManager> analytics) {
        this.handlerProvider = handlerProvider;
        this.eventBus = eventBus;
        this.idGenerator = idGenerator;
        this.analytics = analytics;
        // The initial session is background, and the constructor schedules no expiry check for it;
        // the first check is only scheduled on the first startSession.
        this.session = new AppSession(idGenerator, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Types that are not handled below fall through to default and return false.
        switch (MessageHelper.getType(msg, TAG, MessageHelper.MessageMode.NORMAL)) {
            case APP_STATE_TRACKER_ACTIVITY_STARTED: {
                final Activity activity = MessageHelper.getArg(msg);
                activities.add(activity);

                // start foreground session
                boolean goingForeground = !session.foreground;
                // This cancels any background check left pending by an earlier last-activity stop,
                // even when the app is already in the foreground.
                handlerProvider.getDispatcher().removeMessages(MessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());
                if (goingForeground) {
                    AppSession prev = session;
                    startSession(new AppSession(idGenerator, true));
                    if (!prev.foreground) {
                        String deeplink = null;
                        Intent intent = activity.getIntent();
                        if (intent != null) {
                            Uri uri = intent.getData();
                            // A deeplink is recorded only when the intent carries a data URI that
                            // is neither Uri.EMPTY nor an empty string, and otherwise it stays
                            // null.
                            if (uri != null && !uri.equals(Uri.EMPTY) && !TextUtils.isEmpty(uri.toString())) {
                                deeplink = uri.toString();
                            }
                        }

                        if (deeplink != null) {
                            Logger.logVerboseFormat(TAG, "App open with deeplink %s", deeplink);
                        }
                        AppSession currentSession = session;
                        eventBus.post(MessageHelper.createMessage(MessageType.APP_STATE_TRACKER_APP_OPENED, currentSession));
                        // The AppOpen event carries the deeplink, which may be null, and the new
                        // session's id. getId() generates that id here on first use.
                        analytics.get().collectEvent("AppOpen", deeplink, null, currentSession.getId(), 1);
                    }
                    // For example, a background session of 4 s is dropped silently, while one of
                    // 12 s posts STATE_CHANGED.
                    if (prev.getDuration() < SHORT_SESSION_DURATION_MS) {
                        Logger.logVerboseFormat(TAG, "Skip short session change (previous: %s, current: %s)", prev, session);
                    } else {
                        Logger.logVerboseFormat(TAG, "Went foreground (previous: %s, current: %s)",
                                prev, session);
                        // The message carries the session that just ended, not the new one.
                        eventBus.post(MessageHelper.createMessage(MessageType.APP_STATE_TRACKER_STATE_CHANGED, prev));
                    }
                } else {
                    Logger.logVerboseFormat(TAG, "Still in foreground: %s", session);
                }
                return true;
            }

            case APP_STATE_TRACKER_ACTIVITY_STOPPED: {
                final Activity activity = MessageHelper.getArg(msg);
                // Removing an activity that is not in the set changes nothing.
                activities.remove(activity);
                if (activities.isEmpty()) {
                    // check after a delay whether the app went to background
                    handlerProvider.getDispatcher().removeMessages(MessageType.APP_STATE_TRACKER_CHECK_STATE.ordinal());
                    // For example, if the last stop happens at t=0, the check runs at t=10 s,
                    // unless a start at, say, t=3 s removes it first.
                    handlerProvider.getDispatcher().sendMessageDelayed(MessageHelper.createMessage(MessageType.APP_STATE_TRACKER_CHECK_STATE, null), CHECK_STATE_DELAY_MS);
                }
                return true;
            }

            case APP_STATE_TRACKER_CHECK_SESSION_DURATION: {
                // The argument is the session that was passed to startSession when this check was
                // scheduled.
                AppSession oldSession = MessageHelper.getArg(msg);
                completeExpiredSession(oldSession);
                return true;
            }

            case APP_STATE_TRACKER_CHECK_STATE: {
                // check if session can start going in background
                if (session.foreground && activities.isEmpty()) {
                    final AppSession prev = session;
                    startSession(new AppSession(idGenerator, false));
                    if (prev.getDuration() < SHORT_SESSION_DURATION_MS) {
                        Logger.logVerboseFormat(TAG, "Skip short session change (previous: %s, current: %s)", prev, session);
                    } else {
                        Logger.logVerboseFormat(TAG, "Went background (previous: %s, current: %s)", prev, session);
                        eventBus.post(MessageHelper.createMessage(MessageType.APP_STATE_TRACKER_STATE_CHANGED, prev));
                    }
                } else {
                    Logger.logVerboseFormat(TAG, "Still in background: %s", session);
                }
                return true;
            }

            case API_RESET: {
                // A reset starts a fresh session in the same mode and restarts the expiry timer,
                // without posting STATE_CHANGED.
                startSession(new AppSession(idGenerator, session.foreground));
                return true;
            }

            default:
                return false;
        }
    }

    @Override
    public void initialize() {
        // Only these five types are routed to handleMessage, so initialize() must run before
        // activity messages are posted.
        eventBus.register(Arrays.asList(
                MessageType.APP_STATE_TRACKER_ACTIVITY_STARTED,
                MessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED,
                MessageType.APP_STATE_TRACKER_CHECK_STATE,
                MessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION,
                MessageType.API_RESET), this);
    }

    @Override
    public AppSession getSession() {
        return session;
    }

    public final void completeExpiredSession(@NonNull AppSession oldSession) {
        // A check meant for a session that has already been replaced is ignored.
        if (session != oldSession) {
            return;
        }
        // At least the timeout: a foreground session of 1,800,000 ms expires, so a check delivered
        // on time ends the session.
        if (session.getDuration() >= (session.foreground ? FOREGROUND_SESSION_TIMEOUT_MS : BACKGROUND_SESSION_TIMEOUT_MS)) {
            // The new session keeps the same mode, and startSession schedules its own check, so a
            // long foreground run is cut into 30-minute sessions.
            startSession(new AppSession(idGenerator, session.foreground));
            Logger.logVerboseFormat(TAG, "Complete expired session (previous: %s, current: %s)", oldSession, session);
            eventBus.post(MessageHelper.createMessage(MessageType.APP_STATE_TRACKER_STATE_CHANGED, oldSession));
        }
    }

    public final void startSession(@NonNull AppSession newSession) {
        // The session is assigned before the check is scheduled, so the message argument is the
        // same object that completeExpiredSession compares by identity.
        session = newSession;
        // Earlier expiry checks are cancelled so that only the check for the newest session stays
        // pending.
        handlerProvider.getDispatcher().removeMessages(MessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION.ordinal());
        handlerProvider.getDispatcher().sendMessageDelayed(
                MessageHelper.createMessage(MessageType.APP_STATE_TRACKER_CHECK_SESSION_DURATION, newSession),
                newSession.foreground ? FOREGROUND_SESSION_TIMEOUT_MS : BACKGROUND_SESSION_TIMEOUT_MS);
    }

}
