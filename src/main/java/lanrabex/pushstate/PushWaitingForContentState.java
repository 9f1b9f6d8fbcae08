/*
 * Keeps a push message in its waiting-for-content step until its images are downloaded or a
 * download timeout runs out. On entry, resolveNextState first checks TTL through a PushStateBase,
 * then arms a timeout alarm, then starts a batch download and remembers its id. Later,
 * handleMessage reacts to two message types: a batch result whose id matches moves to NOTIFIED on
 * success, and an alarm carrying this message's key re-checks the timeout. scheduleTimeout and
 * handleTimeoutExpired share the same clock math on the message timestamp and the API's content
 * download timeout. When the timeout is reached, an event is recorded and the push data is flagged
 * before moving to NOTIFIED.
 */
package lanrabex.pushstate;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.core.AlarmScheduler;
import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.EventsStorage;
import lanrabex.image.ImageLoader;
import lanrabex.notification.NotificationDisplayer;
import lanrabex.push.PushStateBase;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.utils.AlarmReceiver;

public class PushWaitingForContentState extends NotifyLogicState {

    private static final String TAG = "NotifyPushStateWaitingForContent";

    @NonNull
    public final Lazy<AlarmScheduler> alarmSchedulerProvider;
    @NonNull
    public final Lazy<EventsStorage> eventCollectorProvider;
    @NonNull
    public final ImageLoader downloader;
    @NonNull
    public final PushStateBase contentChecker;
    @NonNull
    public final NotifyPushLogicData pushData;

    /**
     * Id of the batch started in resolveNextState; null until then. handleMessage uses it to
     * ignore batch results that belong to other downloads.
     */
    public String batchId;

    public PushWaitingForContentState(@NonNull NotifyLogicData logicData,
                                      @NonNull ImageLoader downloader,
                                      @NonNull Lazy<MessageDispatcher> messageDispatcherProvider,
                                      @NonNull Lazy<NotifyApiSettings> settingsProvider,
                                      @NonNull Lazy<EventsStorage> eventCollectorProvider,
                                      @NonNull Lazy<NotificationDisplayer> notificationManagerProvider,
                                      @NonNull Lazy<AlarmScheduler> alarmSchedulerProvider,
                                      @NonNull Lazy<NetworkManager> networkManagerProvider) {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT, logicData, messageDispatcherProvider,
                settingsProvider, networkManagerProvider);
        this.downloader = downloader;
        this.alarmSchedulerProvider = alarmSchedulerProvider;
        this.eventCollectorProvider = eventCollectorProvider;
        // The cast requires logicData to be a NotifyPushLogicData; any other subtype throws
        // ClassCastException here in the constructor.
        this.pushData = (NotifyPushLogicData) logicData;
        this.contentChecker = new PushStateBase(logicData, settingsProvider, eventCollectorProvider,
                notificationManagerProvider, this);
    }

    @Override
    @NonNull
    public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        // A push whose TTL has run out goes straight to COMPLETED, so no alarm is armed and no
        // download is started for it.
        if (this.contentChecker.handleTtlExpired()) {
            return NotifyLogicStateEnum.COMPLETED;
        }

        // scheduleTimeout returns WAITING_FOR_CONTENT after arming the alarm; any other value
        // means the timeout had already passed, and that result is returned without downloading.
        NotifyLogicStateEnum timeoutState = this.scheduleTimeout();
        if (NotifyLogicStateEnum.WAITING_FOR_CONTENT != timeoutState) {
            return timeoutState;
        }

        String batchString = this.downloader.downloadBatch(this.getImageUrls());
        // A null batch id is treated as having nothing left to fetch, as the log line says, so the
        // push goes on to NOTIFIED without waiting.
        if (batchString == null) {
            Logger.logVerboseFormat(TAG, "All file already download for %s", this.logicData.getKey());
            return NotifyLogicStateEnum.NOTIFIED;
        }
        this.batchId = batchString;
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
    }

    @Override
    @Nullable
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType type, @NonNull Message message) {
        switch (type) {
            case NOTIFY_DOWNLOAD_BATCH: {
                String batchId = MessageHelper.getArg(message, 0);
                Boolean complete = MessageHelper.getArg(message, 1);

                // TextUtils.equals treats two nulls as equal and null against a value as
                // different, so results from a stale or foreign batch keep the state unchanged.
                if (!TextUtils.equals(batchId, this.batchId)) {
                    return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
                }
                Logger.logVerboseFormat(TAG, "Download content for %s is %s", this.logicData.getKey(), complete);
                if (complete) {
                    return NotifyLogicStateEnum.NOTIFIED;
                } else {
                    // A failed batch is only logged as an error event; the state keeps waiting,
                    // and the pending timeout alarm later decides the outcome.
                    this.eventCollectorProvider.get().collectEvent("NotifyMessageErrorType",
                            "ContentDownloadError(General)", this.collectProps(),
                            this.logicData.message.getMetadataString(), this.getJobPriority());
                }
                return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
            }
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS: {
                String id = ((Bundle) MessageHelper.getArg(message)).getString("notification_id");
                // The alarm is shared by every push, so only a notification_id equal to this
                // message's key triggers the timeout check.
                boolean isMessage = id != null && id.equals(this.logicData.getKey());
                if (!isMessage) {
                    return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
                }
                return this.handleTimeoutExpired();
            }
            default:
                return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
        }
    }

    @Override
    public void onStateChanged(NotifyLogicStateEnum newState) {
        // Posts, for any newState, an immediate alarm with the same action and notification_id
        // extra that handleMessage matches in its timeout case.
        AlarmReceiver.Builder builder = this.alarmSchedulerProvider.get().createBuilder();
        builder.intent.setAction(MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name());
        builder.putExtra("notification_id", this.logicData.getKey())
                .scheduleNow();
    }

    @NonNull
    public final NotifyLogicStateEnum scheduleTimeout() {
        // Milliseconds since the message timestamp. Example: timeout 30000 and diff 10000 give
        // 30000 - 10000 + 1000 = 21000 ms; diff 40000 gives -9000, which takes the expired path.
        long diff = System.currentTimeMillis() - this.logicData.getTimestamp();
        // the alarm fires one second after the download timeout runs out
        long nextTimeoutMs = this.apiSettings.get().getContentDownloadTimeout() - diff + 1000;
        Logger.logVerboseFormat(TAG, "Schedule alarm on %s with timeout %d ms", this.logicData.getKey(), nextTimeoutMs);
        // A negative delay can only come from diff being more than timeout plus 1000, so
        // handleTimeoutExpired then takes its expired branch instead of calling back here, and the
        // two methods do not loop.
        if (nextTimeoutMs < 0) {
            return this.handleTimeoutExpired();
        }
        AlarmReceiver.Builder builder = this.alarmSchedulerProvider.get().createBuilder();
        builder.intent.setAction(MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name());
        builder.putExtra("notification_id", this.logicData.getKey())
                .setDelay(nextTimeoutMs)
                .schedule();
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
    }

    @NonNull
    public final NotifyLogicStateEnum handleTimeoutExpired() {
        long diff = System.currentTimeMillis() - this.logicData.getTimestamp();
        int timeout = this.apiSettings.get().getContentDownloadTimeout();
        Logger.logVerboseFormat(TAG, "Handle notification timeout expired on %s. Diff: %d. Timeout: %d", this.logicData.getKey(), diff, timeout);
        // An alarm that fires before the timeout is rearmed. Example: timeout 30000 and diff 29500
        // schedule a new alarm after 30000 - 29500 + 1000 = 1500 ms.
        if (diff < timeout) {
            // The return value is not needed: with diff below timeout the delay is over 1000 ms,
            // so scheduleTimeout always arms the alarm on this path.
            this.scheduleTimeout();
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
        }

        this.eventCollectorProvider.get().collectEvent("NotifyMessageContentDownloadTimeoutExpired",
                this.logicData.getState(), this.collectProps(), this.logicData.message.getMetadataString(),
                this.getJobPriority());
        // Sets the flag on the shared push data before the move to NOTIFIED, which records that
        // the content did not arrive in time.
        this.pushData.ignoreContentDownload = true;
        return NotifyLogicStateEnum.NOTIFIED;
    }
}
