/*
 * Base for notification states that act on the device UI: it turns a landing into a launched
 * screen and a next state, runs non-visual actions, and opens the app's launcher activity.
 * handleLanding keeps ACTIVITY and WEBVIEW landings in LANDED and ends the other supported types
 * with COMPLETED after starting an intent or recording a dismissal. Launch failures are caught,
 * logged and recorded as NotifyMessageErrorType events rather than thrown, while malformed actions
 * throw. Each event carries collectProps(), the message metadata string and getJobPriority() from
 * the base state.
 */
package lanrabex.state;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;

import lanrabex.bus.MessageDispatcher;
import lanrabex.component.EventsStorage;
import lanrabex.request.RequestFactory;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;

public abstract class NotifyUiState extends NotifyLogicState {

    public final Lazy<EventsStorage> eventCollector;
    /**
     * Runs the callback requests that callbackFactory builds for CALLBACK actions.
     */
    public final RequestExecutor requestManager;
    public final RequestFactory callbackFactory;
    /**
     * Used to start activities and query the package manager; every launch sets
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an Activity.
     */
    public final Context context;

    public NotifyUiState(@NonNull NotifyLogicStateEnum stateEnum,
                         @NonNull NotifyLogicData logicData,
                         @NonNull Lazy<MessageDispatcher> messageDispatcherLazy,
                         @NonNull Lazy<EventsStorage> eventCollector,
                         @NonNull RequestExecutor requestManager,
                         @NonNull RequestFactory callbackFactory,
                         @NonNull Context context,
                         @NonNull Lazy<NotifyApiSettings> apiSettingsLazy,
                         @NonNull Lazy<NetworkManager> networkManagerLazy) {
        super(stateEnum, logicData, messageDispatcherLazy, apiSettingsLazy, networkManagerLazy);
        this.eventCollector = eventCollector;
        this.requestManager = requestManager;
        this.callbackFactory = callbackFactory;
        this.context = context;
    }

    public NotifyLogicStateEnum handleLanding(@NonNull NotifyGcmMessage.Notification.Landing landing) throws NotifyGcmMessage.IllegalContentException {
        switch(landing.getLandingType()) {
            // ACTIVITY and WEBVIEW start nothing here and only report LANDED.
            case ACTIVITY: {
                return NotifyLogicStateEnum.LANDED;
            }
            case WEBVIEW: {
                return NotifyLogicStateEnum.LANDED;
            }
            case WEBLINK: {
                try {
                    // If requireString rejects the URL, the exception is caught below and recorded
                    // as WebLinkError, just like a failed launch.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(NotifyGcmMessage.requireString(landing.getWebLink().url, "LinkUrl")));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    eventCollector.get().collectEvent("NotifyMessageLandingOpened", landing.getLandingType(), collectProps(), logicData.message.getMetadataString(), getJobPriority());
                } catch (Throwable e) {
                    Logger.logError("NotifyCommonStateUI", "Failed to open web link", e);
                    eventCollector.get().collectEvent("NotifyMessageErrorType", "WebLinkError", collectProps(), logicData.message.getMetadataString(), getJobPriority());
                }

                return NotifyLogicStateEnum.COMPLETED;
            }
            case DISMISS: {
                // Records the same ActivityClose event as a dismiss button in the landed state and
                // launches nothing.
                eventCollector.get().collectEvent("NotifyMessageDismissed", "ActivityClose", collectProps(), logicData.message.getMetadataString(), getJobPriority());
                return NotifyLogicStateEnum.COMPLETED;
            }
            case DEEPLINK: {
                try {
                    // Deep links prefer this app's own activities: the implicit VIEW intent is
                    // resolved, matches from other packages are dropped, and each remaining match
                    // is tried with an explicit intent.
                    Uri uri = Uri.parse(NotifyGcmMessage.requireString(landing.getDeepLink().url, "LinkUrl"));
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    PackageManager pm = context.getPackageManager();
                    // Flags of 0 return all matching activities, not only those in the DEFAULT
                    // category.
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                    List<ActivityInfo> infos = new ArrayList<>(activities.size());

                    for(ResolveInfo info : activities) {
                        ActivityInfo activityInfo = info.activityInfo;
                        if (activityInfo != null && TextUtils.equals(context.getPackageName(), activityInfo.packageName)) {
                            infos.add(activityInfo);
                        }
                    }

                    Logger.logVerboseFormat("NotifyCommonStateUI", "Found activities for deep link: %s\n%s", uri, infos);

                    boolean handled = false;

                    for(ActivityInfo info : infos) {
                        try {
                            // The activity class is loaded by name so the intent targets it
                            // directly; a class that fails to load or start is logged and the next
                            // match is tried.
                            Class<?> activityClass = Class.forName(info.name);
                            Intent activityIntent = new Intent(context, activityClass);
                            activityIntent.setData(uri);
                            activityIntent.setAction("android.intent.action.VIEW");
                            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(activityIntent);
                            handled = true;
                            Logger.logVerboseFormat("NotifyCommonStateUI", "Local activity %s launched for deep link: %s", info.name, uri);
                            // only the first local activity that starts is used
                            break;
                        } catch (Throwable t) {
                            Logger.logError("NotifyCommonStateUI", "Failed to open deep link with local ", t);
                        }
                    }

                    // If no local match started, the implicit intent goes to the system; for
                    // example, if no app handles the URI, startActivity throws
                    // ActivityNotFoundException and the outer catch records DeepLinkError.
                    if(!handled) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }

                    // The same LandingOpened event is recorded whether a local or an external
                    // activity took the link.
                    eventCollector.get().collectEvent("NotifyMessageLandingOpened", landing.getLandingType(), collectProps(), logicData.message.getMetadataString(), getJobPriority());
                    return NotifyLogicStateEnum.COMPLETED;
                } catch (Throwable e) {
                    Logger.logError("NotifyCommonStateUI", "Failed to open deep link", e);
                    eventCollector.get().collectEvent("NotifyMessageErrorType", "DeepLinkError", collectProps(), logicData.message.getMetadataString(), getJobPriority());
                    return NotifyLogicStateEnum.COMPLETED;
                }
            }
            case OPEN_MAIN: {
                // Delegates and always completes, even if the main activity fails to open.
                return openMainActivity();
            }
        }

        // Reached only for a landing type missing from the switch; this unchecked exception is not
        // an IllegalContentException.
        throw new IllegalArgumentException("Type is not supported: " + landing.getLandingType());
    }
    /**
     * Runs actions in array order: EVENT records the action's name and value, and CALLBACK sends a
     * request built from the name. A failed callback is recorded as ContentFormatError and the
     * loop goes on, but a null or unsupported type throws and leaves later actions unrun.
     */
    public void handleActions(@NonNull NotifyGcmMessage.Notification.Action[] actions) throws NotifyGcmMessage.IllegalContentException {
        Logger.logVerboseFormat("NotifyCommonStateUI", "Process non visualized actions (count = %d)", actions.length);

        for (final NotifyGcmMessage.Notification.Action action : actions) {
            if (action.type != null) {
                switch (action.type) {
                    case EVENT: {
                        eventCollector.get().collectEvent(action.getName(), action.value, collectProps(), logicData.message.getMetadataString(), getJobPriority());
                        break;
                    }
                    case CALLBACK: {
                        try {
                            requestManager.execute(callbackFactory.createCallbackRequest(action.getName()));
                        } catch (Throwable e) {
                            eventCollector.get().collectEvent("NotifyMessageErrorType", "ContentFormatError", collectProps(), logicData.message.getMetadataString(), getJobPriority());
                            Logger.logErrorFormat("NotifyCommonStateUI", e, "failed to execute callback url: %s", action.getName());
                        }

                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("Type is not supported: " + action.type);
                    }
                }
            } else {
                throw new NotifyGcmMessage.IllegalContentException("ActionType cannot be null!");
            }
        }
    }

    /**
     * Starts this package's launcher activity and always returns COMPLETED, recording
     * MainActivityError when no launch intent exists or anything in the launch throws.
     */
    @NonNull
    public NotifyLogicStateEnum openMainActivity() {
        boolean openSucceed = false;

        try {
            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // which is handled as a failure rather than an exception.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                eventCollector.get().collectEvent("NotifyMessageLandingOpened", NotifyGcmMessage.Notification.Landing.LandingType.OPEN_MAIN, collectProps(), logicData.message.getMetadataString(), getJobPriority());
                // Set only after the start and its event both succeed, so an exception from
                // collectEvent also produces MainActivityError.
                openSucceed = true;
            } else {
                Logger.logErrorMessage("NotifyCommonStateUI", "Failed to find main activity");
            }
        } catch (Throwable e) {
            Logger.logError("NotifyCommonStateUI", "Failed to start main activity", e);
        }

        if (!openSucceed) {
            eventCollector.get().collectEvent("NotifyMessageErrorType", "MainActivityError", collectProps(), logicData.message.getMetadataString(), getJobPriority());
        }

        return NotifyLogicStateEnum.COMPLETED;
    }
}
