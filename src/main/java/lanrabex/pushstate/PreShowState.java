/*
 * Runs the PRE_SHOW state, which shows the toast while its images are still downloading and then
 * waits for that download. It reuses NotifiedState's toast code but treats content as always
 * ready. When it resolves, it asks the image loader for the batch and remembers the returned path.
 * A NOTIFY_DOWNLOAD_BATCH message for that path moves the push to NOTIFIED whether or not the
 * download worked, and records an error on failure. Other messages go to NotifiedState, and a
 * NOTIFIED result from there is turned back into PRE_SHOW.
 */
package lanrabex.pushstate;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.image.ImageLoader;
import lanrabex.notification.NotificationDisplayer;
import lanrabex.request.RequestFactory;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;

public class PreShowState extends NotifiedState {

    private static final String TAG = "NotifyPushStatePreShow";

    /**
     * The path downloadBatch returned for the pending images, set only in resolveNextState when a
     * batch is outstanding; download messages for any other path are ignored.
     */
    public String batchPath;

    public PreShowState(@NonNull NotifyLogicData logicData,
                        @NonNull Lazy<MessageDispatcher> messageDispatcherLazy,
                        @NonNull Lazy<NotifyApiSettings> apiSettings,
                        @NonNull Lazy<EventsStorage> eventsStorage,
                        @NonNull Lazy<NotificationDisplayer> notificationManager,
                        @NonNull AppSessionProvider sessionProvider,
                        @NonNull Context context,
                        @NonNull ImageLoader imageLoader,
                        @NonNull RequestExecutor requestExecutor,
                        @NonNull RequestFactory requestFactory,
                        @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.PRE_SHOW, logicData, messageDispatcherLazy, apiSettings, eventsStorage, notificationManager, sessionProvider, context, imageLoader, requestExecutor, requestFactory, networkManager);
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        final NotifyLogicStateEnum nextState;
        // As in NotifiedState, an expired TTL ends the push first.
        if (restrictions.handleTtlExpired()) {
            nextState = NotifyLogicStateEnum.COMPLETED;
        } else {
            final String batchPath = imageLoader.downloadBatch(getImageUrls());
            // With no batch pending the images are already in place, so there is nothing to wait
            // for and the push goes straight to NOTIFIED.
            if (batchPath == null) {
                Logger.logVerboseFormat(TAG, "All file already download for %s", logicData.getKey());
                nextState = NotifyLogicStateEnum.NOTIFIED;
            } else {
                this.batchPath = batchPath;
                NotifyLogicStateEnum handledState;
                if (prevState == null) {
                    // isContentReady is overridden to true, so the toast is shown here without
                    // waiting for the batch.
                    handledState = restoreToast(false);
                } else {
                    // After another state, the toast is built without the notify_keep_toast check.
                    handledState = buildToast();
                }

                // A shown toast returns null, which keeps the push in PRE_SHOW until the matching
                // batch message arrives.
                nextState = handledState != null ? handledState : NotifyLogicStateEnum.PRE_SHOW;
            }
        }

        return nextState;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType messageType, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        if (messageType == MessageType.NOTIFY_DOWNLOAD_BATCH) {
            final String localPath = MessageHelper.getArg(message, 0);
            final Boolean valid = MessageHelper.getArg(message, 1);
            final NotifyLogicStateEnum nextState;

            // A result for any batch other than the stored one keeps the push waiting in PRE_SHOW.
            if (!TextUtils.equals(localPath, batchPath)) {
                nextState = NotifyLogicStateEnum.PRE_SHOW;
            } else {
                Logger.logVerboseFormat(TAG, "Download content for %s is %s",
                                        logicData.getKey(), valid);
                if (valid) {
                    nextState = NotifyLogicStateEnum.NOTIFIED;
                } else {
                    eventCollector.get().collectEvent("NotifyMessageErrorType",
                                                      "ContentDownloadError(General)",
                                                      collectProps(), logicData.message.getMetadataString(),
                                                      getJobPriority());
                    // A failed download is recorded, and the push goes on to NOTIFIED without the
                    // images, as a push whose content wait has timed out does.
                    nextState = NotifyLogicStateEnum.NOTIFIED;
                }
            }

            return nextState;
        } else {
            final NotifyLogicStateEnum nextState = super.handleMessage(messageType, message);
            // Dismiss, open, button and blocked actions keep their results. NotifiedState's
            // default NOTIFIED would end the wait early, so it becomes PRE_SHOW.
            return nextState == NotifyLogicStateEnum.NOTIFIED ? NotifyLogicStateEnum.PRE_SHOW : nextState;
        }
    }

    @Override
    public boolean isContentReady() throws NotifyGcmMessage.IllegalContentException {
        // Content counts as ready here, so showToast displays the toast before the images arrive
        // and never reaches its restore-or-fail branch.
        return true;
    }
}
