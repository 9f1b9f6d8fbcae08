/*
 * Keeps server-issued settings and client bookkeeping in one key-value store and reacts to bus
 * messages that should refresh or apply them. initialize must run first: it subscribes this object
 * to the bus, schedules the repeating settings, token-refresh, in-app and banner alarms, and
 * decides whether a settings request is needed right away. Requests go out through
 * requestSettingsUpdate, and their outcome returns to handleMessage as SERVER_ACTION_RESULT or
 * SERVER_ACTION_FAILURE. A successful result promotes pending values (push token, instance secret,
 * referrer, install time) to their confirmed keys and stores the new timeouts and flags. Stored
 * timestamps are shifted into server time by the offset kept under notify_server_diff.
 */
package lanrabex.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;
import dagger.internal.DoubleCheck;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

import lanrabex.core.AlarmScheduler;
import lanrabex.core.HandlerProvider;
import lanrabex.request.RequestFactory;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;
import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.network.RequestLauncher;
import lanrabex.device.InstanceInfo;
import lanrabex.device.StorageConfig;
import lanrabex.config.ConfigCache;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.ConstantDataRequest;
import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.lanrabex.requests.NotifyApiRequest;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestExecutor;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.AlarmReceiver;
import ru.pelraro.notify.core.utils.InstallTime;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.TokenCheckType;
import ru.pelraro.notify.core.utils.AppUtils;

/**
 * Serves two roles: MessageHandler for bus callbacks, and NotifyApiSettings, which other
 * components query. Every getter reads storage on each call with no local cache, so values written
 * by handleMessage are visible at once.
 */
public final class SettingsManager implements MessageHandler, NotifyApiSettings {
    /**
     * Default minimum gap between in-app or banner fetches when the server has sent no fetch
     * timeout.
     */
    public static final long ONE_HOUR_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * Default period of the repeating forced in-app and banner fetch alarms when no force-fetch
     * timeout is stored.
     */
    public static final long TWO_DAYS_MS = TimeUnit.DAYS.toMillis(2);
    /**
     * NotifyDefaultSettings is built once, on first use, on top of the same storage provider.
     */
    public final Lazy<NotifyDefaultSettings> featureFlags = DoubleCheck.lazy(new Provider<NotifyDefaultSettings>() {
        @Override
        public NotifyDefaultSettings get() {
            return new NotifyDefaultSettings(SettingsManager.this.storage.get());
        }
    });
    public final Lazy<StorageConfig> storage;
    public final Lazy<Context> appContext;
    public final MessageDispatcher messageBus;
    public final Lazy<ConfigCache> pushRegistration;
    public final HandlerProvider handlerProvider;
    public final Lazy<EventsStorage> eventManager;
    public final Lazy<InstanceInfo> broadcaster;
    public final Lazy<RequestExecutor> requestExecutor;
    public final Lazy<RequestFactory> apiRequestFactory;
    public final Lazy<AlarmScheduler> alarmFactory;
    /**
     * In-memory guard so trackFirstLaunch runs its storage check at most once per instance; it is
     * not persisted and API_RESET does not clear it.
     */
    public boolean firstLaunchTracked = false;
    /**
     * Monotonic creation time. requestSettingsUpdate measures the first-request throttle from it,
     * so changes to the wall clock do not move that window.
     */
    public final long creationNanos = System.nanoTime();

    /**
     * Only stores dependencies. Nothing is read, registered or scheduled until initialize, and
     * most dependencies are Lazy, so each is resolved on first use.
     */
    @Inject
    public SettingsManager(@NonNull MessageDispatcher messageBus, @NonNull HandlerProvider handlerProvider,
                    @NonNull Lazy<EventsStorage> eventManager, @NonNull Lazy<InstanceInfo> broadcaster,
                    @NonNull Lazy<AlarmScheduler> alarmFactory, @NonNull Lazy<RequestExecutor> requestExecutor,
                    @NonNull Lazy<RequestFactory> apiRequestFactory, @NonNull Lazy<StorageConfig> storage,
                    @NonNull Lazy<Context> appContext, @NonNull Lazy<ConfigCache> pushRegistration) {
        this.messageBus = messageBus;
        this.handlerProvider = handlerProvider;
        this.eventManager = eventManager;
        this.broadcaster = broadcaster;
        this.requestExecutor = requestExecutor;
        this.apiRequestFactory = apiRequestFactory;
        this.storage = storage;
        this.alarmFactory = alarmFactory;
        this.pushRegistration = pushRegistration;
        this.appContext = appContext;
    }

    @NonNull
    public final String generateInstanceSecret() {
        // The random UUID goes to the pending key and the confirmed key is removed. From then on
        // needToSendInstanceSecret is true and getInstanceSecret returns this value until a
        // successful instance response promotes it in handleMessage.
        String newValue = UUID.randomUUID().toString();
        this.storage.get().removeValue("notify_instance_secret").putValue("notify_pending_instance_secret", newValue).commit();
        Logger.logDebug("NotifyApiSettings", "Generated new instance secret");
        this.eventManager.get().collectEvent("NotifyInstanceSecretGenerate", null, null, null, 1);
        return newValue;
    }

    /**
     * Always returns true, because the result doubles as the handled flag for
     * APP_STATE_TRACKER_ACTIVITY_STARTED.
     */
    public final boolean trackFirstLaunch() {
        if (this.firstLaunchTracked) {
            return true;
        }
        this.firstLaunchTracked = true;
        // An absent active time marks the first launch for this storage. The key is written below,
        // so AppFirstLaunch is recorded once until API_RESET removes the key and a new instance
        // runs this again.
        if (this.storage.get().getLongValue("notify_user_active_time", null) == null) {
            long activeTime = System.currentTimeMillis();
            Context context = this.appContext.get();
            InstallTime appInstallTime;
            try {
                appInstallTime = AppUtils.getInstallTime(context, activeTime);
            } catch (Throwable e) {
                Logger.logError("Utils", "Exception on install time", e);
                // If the install-time lookup throws, the current time is used, tagged with the
                // DEFAULT_TIME source.
                appInstallTime = new InstallTime(InstallTime.Source.DEFAULT_TIME, activeTime);
            }
            EventsStorage manager = this.eventManager.get();
            // Only EventManager can record the event at the install time. Any other manager
            // records it at the current time, and an error is reported.
            if (manager instanceof EventManager) {
                EventManager managerImpl = (EventManager) manager;
                managerImpl.storeEvent("AppFirstLaunch", appInstallTime.source, null, null,
                        managerImpl.apiSettings.get().convertToServerTimeStamp(appInstallTime.timestamp), 1);
            } else {
                manager.collectEvent("AppFirstLaunch", appInstallTime.source, null, null, 1);
                ExceptionReporter.reportSilentFormat("NotifyApiSettings", new RuntimeException(),
                        "Not support custom event manager for send event with timestamp");
            }
            // Both values are saved in server time. getInstallParams reports the pending install
            // time, and a successful response clears it once its request carried the same value.
            this.storage.get().putValue("notify_user_active_time", convertToServerTimeStamp(System.currentTimeMillis()))
                    .putValue("notify_pending_install_time", convertToServerTimeStamp(appInstallTime.timestamp)).commit();
        }
        return true;
    }

    /**
     * Returns true when the next settings request must carry a token. Example: with last sent "A"
     * and pending "B", a current "B" returns true without a second broadcast, while a current "C"
     * broadcasts, makes "C" pending, records "Change" and returns true.
     */
    public final boolean sendPushTokenIfChanged() {
        String previousPushToken = this.storage.get().getValue("notify_last_sent_push_token");
        String currentPushToken = this.pushRegistration.get().getRegistrationId();
        // An empty token records "Drop" and returns false, so it never triggers a request.
        if (TextUtils.isEmpty(currentPushToken)) {
            this.eventManager.get().collectEvent("PushTokenChanged", "Drop", null, null, 1);
            Logger.logVerbose("NotifyApiSettings", "push token is empty now");
            return false;
        } else if (TextUtils.equals(previousPushToken, currentPushToken)) {
            Logger.logDebug("NotifyApiSettings", "push token is equal to the previous one");
            return false;
        } else if (TextUtils.equals(this.storage.get().getValue("notify_pending_push_token"), currentPushToken)) {
            Logger.logDebug("NotifyApiSettings", "push token didn't changed since the last reported value");
            return true;
        } else {
            Logger.logDebug("NotifyApiSettings", "push token changed since the last reported value");
            Map params = new HashMap();
            params.put("push_token", this.pushRegistration.get().getRegistrationId());
            this.broadcaster.get().sendApplicationBroadcast("ru.pelraro.lanrabex.push_token", params);
            // The pending key is cleared, and the token becomes last sent, only when a successful
            // response's request carried this token.
            this.storage.get().putValue("notify_pending_push_token", currentPushToken).commit();
            this.eventManager.get().collectEvent("PushTokenChanged", TextUtils.isEmpty(previousPushToken) ? "New" : "Change", null, null, 1);
            return true;
        }
    }

    public final boolean isSettingsCheckDue() {
        // Example: an age of 90,000,000 ms is at least 86,400,000 (24 hours), so a check is due. A
        // null age, meaning never checked or a clock that moved back, is also due.
        Long elapsed = getSettingsAge();
        Logger.logDebugFormat("NotifyApiSettings", "elapsed time since the last settings check %s", elapsed);
        return elapsed == null || elapsed >= 86400000L;
    }

    public final Long getSettingsAge() {
        Long lastCheck = this.storage.get().getLongValue("notify_settings_time", null);
        if (lastCheck == null) {
            return null;
        }
        long elapsed = System.currentTimeMillis() - lastCheck;
        // A negative difference means the wall clock is now earlier than the stored check time.
        // Returning null treats the age as unknown, so isSettingsCheckDue forces a check.
        return elapsed < 0 ? null : Long.valueOf(elapsed);
    }

    public final void requestSettingsUpdate() {
        long millisFromCreation = 0;
        // Throttling applies only until the first successful response writes notify_settings_time.
        // After that every call launches at once.
        if (this.storage.get().getLongValue("notify_settings_time", null) == null) {
            millisFromCreation = (System.nanoTime() - this.creationNanos) / 1000000;
            // The very first request is postponed until 30 seconds after creation.
            if (millisFromCreation > 0 && millisFromCreation <= 30000) {
                // Example: created 10,000 ms ago gives a delay of 20,000 ms. At exactly 0 ms, or
                // after 30,000 ms, the request launches immediately instead.
                long delay = 30000 - millisFromCreation;
                Logger.logDebugFormat("NotifyApiSettings", "update settings will be executed after %s delay", Long.valueOf(delay));
                Handler handler = this.handlerProvider.getDispatcher();
                // Dropping any queued message of this type first keeps at most one throttled
                // request pending. initialize registers this type, and handleMessage routes it
                // back here once the window has passed.
                handler.removeMessages(MessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
                handler.sendEmptyMessageDelayed(MessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(), delay);
                return;
            }
        }
        // Calls are not deduplicated here, so each caller that reaches this line starts its own
        // instance request.
        RequestLauncher.launch("NotifyApiSettings", this.requestExecutor.get(), this.apiRequestFactory.get().instanceApiRequest());
    }

    @Override
    public boolean validateServerTTL(long eventTimestamp, long ttl) {
        // Negative inputs are invalid. A zero timestamp or TTL means no limit. Otherwise the
        // result is true only while the event's age is below the TTL.
        boolean valid = false;
        if (eventTimestamp < 0 || ttl < 0) {
            return false;
        }
        if (eventTimestamp == 0 || ttl == 0) {
            return true;
        }
        long timestamp = System.currentTimeMillis();
        Long diff = null;
        if (eventTimestamp > 0) {
            Long timeDiff = this.storage.get().getLongValue("notify_server_diff", null);
            // The server offset is subtracted to turn the event time into device time before
            // taking its age. Example: offset 5,000, event 100,000, now 96,000 gives 96,000 −
            // 95,000 = 1,000, so a TTL of 2,000 is valid and a TTL of 1,000 is not.
            diff = timeDiff == null ? Long.valueOf(timestamp - eventTimestamp) : Long.valueOf(timestamp - (eventTimestamp - timeDiff.longValue()));
        }
        if (!(diff == null || diff.longValue() >= ttl)) {
            valid = true;
        }
        return valid;
    }

    @Override
    public long convertToServerTimeStamp(long toConvert) {
        Long value = this.storage.get().getLongValue("notify_server_diff", null);
        // Before any server time is known the value is returned unchanged. Example: with an offset
        // of 500, 2,000,000 becomes 2,000,500.
        return value == null ? toConvert : toConvert + value.longValue();
    }

    @Override
    @Nullable
    public Long getUploadEventsTimeout() {
        return this.storage.get().getLongValue("notify_upload_events_timeout", null);
    }

    @Override
    @Nullable
    public Integer getMaxEventsPerUpload() {
        return this.storage.get().getIntegerValue("notify_max_events_per_upload", null);
    }

    @Override
    @Nullable
    public Long getEventsSplitInterval() {
        return this.storage.get().getLongValue("notify_event_split_interval", null);
    }

    @Override
    @NonNull
    public Integer getContentDownloadTimeout() {
        // The default is passed to the read and null is checked again, so 3,600,000 ms (one hour)
        // comes back whenever nothing is stored.
        Integer notifyContentDownloadTimeout = this.storage.get().getIntegerValue("notify_content_timeout", 3600000);
        if (notifyContentDownloadTimeout == null) {
            return Integer.valueOf(3600000);
        }
        return notifyContentDownloadTimeout;
    }

    @Override
    public boolean isSentInstallReferrerInfo() {
        String value = this.storage.get().getValue("notify_is_sent_install_referrer_info");
        // A missing or empty value reads as not sent. Any text that Boolean.parseBoolean does not
        // accept as "true" also reads as false.
        return TextUtils.isEmpty(value) ? false : Boolean.parseBoolean(value);
    }

    @Override
    public void markSentInstallReferrerInfo() {
        this.storage.get().putValue("notify_is_sent_install_referrer_info", Boolean.toString(true)).commit();
    }

    @Override
    @NonNull
    public String getInstanceSecret() {
        // Pending wins over confirmed because a freshly generated secret is the one the next
        // request has to carry. With neither stored, a new one is generated and made pending.
        String pendingSecret = this.storage.get().getValue("notify_pending_instance_secret");
        if (pendingSecret != null) {
            return pendingSecret;
        }
        String actualSecret = this.storage.get().getValue("notify_instance_secret");
        if (actualSecret != null) {
            return actualSecret;
        }
        return generateInstanceSecret();
    }

    @Override
    public boolean needToSendInstanceSecret() {
        // Stays true from generation until a successful response's request carried the secret and
        // it was promoted to this key.
        return this.storage.get().getValue("notify_instance_secret") == null;
    }

    @Override
    public void setUserId(@Nullable String userId) {
        StorageConfig configEditor = this.storage.get();
        String oldUserId = configEditor.getValue("notify_user_id");
        // An unchanged id, including null against null or empty, returns before any write, message
        // or alarm.
        if (TextUtils.equals(oldUserId, userId)) {
            Logger.logVerbose("NotifyApiSettings", "User id is equal to the previous one");
            return;
        }
        Logger.logDebugFormat("NotifyApiSettings", "User id changed from %s to %s", oldUserId, userId);
        // Writing the id and login time under the same lock that getUserId takes keeps a reader
        // from pairing the new id with the old login time. Both null and empty ids clear the pair.
        synchronized (this) {
            if (TextUtils.isEmpty(userId)) {
                configEditor.removeValue("notify_user_id").removeValue("notify_user_login_time");
            } else {
                configEditor.putValue("notify_user_id", userId)
                        .putValue("notify_user_login_time", convertToServerTimeStamp(System.currentTimeMillis()));
            }
        }
        // Falls back to 30000 when the server has sent no value, and the number is passed
        // unchanged to setInterval below.
        Integer delaySeconds = this.storage.get().getIntegerValue("notify_gcm_registration_delay_after_userid_drop", null);
        if (delaySeconds == null) {
            delaySeconds = Integer.valueOf(30000);
        }
        // Other components learn of the change through the bus with both the old and the new id.
        this.messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_API_CHANGE_USER_ID, oldUserId, userId));
        // A one-shot, inexact GCM_REFRESH_TOKEN alarm with the ONCE check type, separate from the
        // repeating PERIODIC one that initialize schedules.
        AlarmReceiver.Builder refreshAlarm = this.alarmFactory.get().createBuilder();
        refreshAlarm.intent.setAction(MessageType.GCM_REFRESH_TOKEN.name());
        AlarmReceiver.Builder onceAlarm = refreshAlarm.putExtra("gcm_token_check_type", TokenCheckType.ONCE.name())
                .setInterval(delaySeconds.intValue());
        onceAlarm.exact = false;
        onceAlarm.schedule();
        // The edits are persisted synchronously before the settings request is started.
        configEditor.commitSync();
        requestSettingsUpdate();
    }

    @Override
    @Nullable
    public Pair<String, Long> getUserId() {
        // Returns null when no id is set. The login time in the pair can still be null.
        String userId;
        synchronized (this) {
            userId = this.storage.get().getValue("notify_user_id");
            if (TextUtils.isEmpty(userId)) {
                return null;
            }
            Long loginTime = this.storage.get().getLongValue("notify_user_login_time", null);
            return new Pair(userId, loginTime);
        }
    }

    @Override
    @Nullable
    public Long getLastUserActiveTime() {
        return this.storage.get().getLongValue("notify_user_active_time", null);
    }

    @Override
    @Nullable
    public Pair<String, Long> getInstallParams() {
        // Either part may be null, and the whole result is null only when both are absent.
        // initialize uses a non-null result as a sign that install data is waiting to be sent.
        String installReferrer = this.storage.get().getValue("notify_pending_referrer");
        Long installTime = this.storage.get().getLongValue("notify_pending_install_time", null);
        if (installReferrer == null && installTime == null) {
            return null;
        }
        return new Pair(installReferrer, installTime);
    }

    @Override
    @Nullable
    public Long getLastSettingsUpdateServerTime() {
        return this.storage.get().getLongValue("notify_config_server_timestamp", null);
    }

    @Override
    public void allowDeviceIdTracking(boolean enabled) {
        // setFlag writes into the shared storage, so the commitSync right after persists the flag.
        // The event carries the boolean as its value.
        this.featureFlags.get().setFlag("notify_device_id_tracking", enabled);
        this.storage.get().commitSync();
        this.eventManager.get().collectEvent("DeviceTracking", enabled, null, null, 3);
        Logger.logVerboseFormat("NotifyApiSettings", "Allow to track device ids: %s", Boolean.valueOf(enabled));
    }

    @Override
    public boolean isFeatureEnabled(@NonNull String featureName) {
        // Only names in defaultFlags are valid, and any other name throws
        // IllegalArgumentException. A stored 1 means on, any other stored integer means off, and
        // an absent value falls back to the default.
        NotifyDefaultSettings flags = this.featureFlags.get();
        Boolean defaultValue = NotifyDefaultSettings.defaultFlags.get(featureName);
        if (defaultValue != null) {
            Integer storedValue = flags.storage.getIntegerValue(featureName, null);
            if (storedValue == null) {
                return defaultValue;
            }
            return storedValue.intValue() == 1;
        }
        throw new IllegalArgumentException(String.format(Locale.US, "Feature %s is not defined", featureName));
    }

    @Override
    public void initialize() {
        // The registration list must include every type handled in handleMessage, or the matching
        // switch case is never reached.
        this.messageBus.register(Arrays.asList(new MessageType[]{MessageType.APP_STATE_TRACKER_STATE_CHANGED,
                MessageType.APP_STATE_TRACKER_ACTIVITY_STARTED, MessageType.API_DATE_TIME_CHANGED,
                MessageType.API_TIME_ZONE_CHANGED, MessageType.INSTALL_REFERRER_RECEIVED,
                MessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE, MessageType.NOTIFY_API_SETTINGS_UPDATE_NOW,
                MessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED, MessageType.SERVER_ACTION_RESULT,
                MessageType.SERVER_ACTION_FAILURE, MessageType.GCM_TOKEN_UPDATED,
                MessageType.GCM_TOKEN_UPDATE_FAILED, MessageType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED,
                MessageType.API_RESET}), this);
        // The repeating settings alarm only posts NOTIFY_API_SETTINGS_PERIODIC_UPDATE, and
        // handleMessage then requests only if a check is due.
        AlarmReceiver.Builder alarm = this.alarmFactory.get().createBuilder();
        alarm.intent.setAction(MessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name());
        alarm.repeating = true;
        long checkTimeout = 86400000;
        Long savedCheckTimeout = this.storage.get().getLongValue("notify_settings_timeout", null);
        // A saved server timeout is shortened by the time already elapsed since the last check,
        // down to the 12-hour floor. Example: 172,800,000 minus an age of 3,600,000 gives
        // 169,200,000. 86,400,000 minus 80,000,000 gives 6,400,000, which is raised to 43,200,000.
        if (savedCheckTimeout != null && savedCheckTimeout.longValue() > 0) {
            checkTimeout = savedCheckTimeout.longValue();
            Long settingsAge = getSettingsAge();
            if (settingsAge != null && settingsAge.longValue() > 0 && checkTimeout > settingsAge.longValue()) {
                checkTimeout -= settingsAge.longValue();
                // The remaining timeout is never shorter than 12 hours.
                if (checkTimeout <= 43200000) {
                    checkTimeout = 43200000;
                }
            }
            Logger.logDebugFormat("NotifyApiSettings", "timeout for the next settings check %d", Long.valueOf(checkTimeout));
        } else {
            Logger.logDebug("NotifyApiSettings", "use default timeout for settings check");
        }
        alarm.setInterval(checkTimeout).schedule();
        // The repeating GCM_REFRESH_TOKEN alarm uses the PERIODIC check type, with an interval the
        // server may override, defaulting to 43,200,000 ms.
        AlarmReceiver.Builder tokenAlarm = this.alarmFactory.get().createBuilder();
        tokenAlarm.intent.setAction(MessageType.GCM_REFRESH_TOKEN.name());
        AlarmReceiver.Builder periodicTokenAlarm = tokenAlarm.putExtra("gcm_token_check_type", TokenCheckType.PERIODIC.name());
        periodicTokenAlarm.repeating = true;
        periodicTokenAlarm.setInterval(this.storage.get().getIntegerValue("notify_refresh_push_token_timeout", Integer.valueOf(43200000))
                        .intValue())
                .schedule();
        // The forced in-app and banner fetch alarms repeat on the stored force-fetch timeouts, or
        // on TWO_DAYS_MS when none are stored.
        AlarmReceiver.Builder inappAlarm = this.alarmFactory.get().createBuilder();
        inappAlarm.intent.setAction(MessageType.NOTIFY_INAPP_FETCH_DATA.name());
        inappAlarm.repeating = true;
        inappAlarm.setInterval(this.storage.get().getLongValue("notify_inapp_force_fetch_timeout", Long.valueOf(TWO_DAYS_MS)).longValue())
                .schedule();
        AlarmReceiver.Builder bannerAlarm = this.alarmFactory.get().createBuilder();
        bannerAlarm.intent.setAction(MessageType.NOTIFY_BANNER_FETCH_DATA.name());
        bannerAlarm.repeating = true;
        bannerAlarm.setInterval(this.storage.get().getLongValue("notify_banner_force_fetch_timeout", Long.valueOf(TWO_DAYS_MS)).longValue())
                .schedule();
        Pair<String, Long> install = getInstallParams();
        // Short-circuiting means sendPushTokenIfChanged, with its broadcast and pending write,
        // runs only when no check is due. A request starts only if something needs sending and
        // either a token is registered or install data is waiting.
        if ((isSettingsCheckDue() || sendPushTokenIfChanged() || needToSendInstanceSecret() || install != null) &&
                (this.pushRegistration.get().isRegistered() || install != null)) {
            requestSettingsUpdate();
        }
        // The install local above was read before this call stores the pending install time on a
        // first launch.
        trackFirstLaunch();
        String oldVersion = this.storage.get().getValue("notify_last_app_version");
        String newVersion = String.valueOf(AppUtils.getVersionCode(this.appContext.get()));
        // An empty stored version counts as changed: the new one is saved with no event. A
        // different version records AppVersionChanged with the old value and saves the new one,
        // and an equal version does nothing.
        boolean trackVersionChanged = true;
        if (!TextUtils.isEmpty(oldVersion)) {
            if (!TextUtils.equals(oldVersion, newVersion)) {
                this.eventManager.get().collectEvent("AppVersionChanged", oldVersion, null, null, 1);
            } else {
                trackVersionChanged = false;
            }
        }
        if (trackVersionChanged) {
            Logger.logVerboseFormat("NotifyApiSettings", "App version changed from %s to %s", oldVersion, newVersion);
            this.storage.get().putValue("notify_last_app_version", newVersion).commit();
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Returns true for messages it handled. Unlisted types, and some failed or ignored cases
        // below, return false.
        MessageType event = MessageHelper.getType(msg, "NotifyApiSettings", MessageHelper.MessageMode.NORMAL);
        switch (event) {
            case INSTALL_REFERRER_RECEIVED:
                // The event is recorded even for an empty referrer, but only a non-empty one is
                // saved as pending and triggers a request.
                String installReferrer = ((Bundle) MessageHelper.getArg(msg)).getString("install_referrer");
                this.eventManager.get().collectEvent("InstallReferrer", installReferrer, null, null, 1);
                if (TextUtils.isEmpty(installReferrer)) {
                    return false;
                }
                this.storage.get().putValue("notify_pending_referrer", installReferrer).commitSync();
                requestSettingsUpdate();
                return true;
            case APP_STATE_TRACKER_ACTIVITY_STARTED:
                return trackFirstLaunch();
            case APP_STATE_TRACKER_STATE_CHANGED:
                // Each move to the foreground refreshes the active time, in server time.
                if (((AppSession) MessageHelper.getArg(msg)).foreground) {
                    this.storage.get().putValue("notify_user_active_time", convertToServerTimeStamp(System.currentTimeMillis())).commit();
                }
                return true;
            case API_TIME_ZONE_CHANGED:
                // A time-zone change always requests settings, while a date or time change does so
                // only if the check is due.
                requestSettingsUpdate();
                return true;
            case API_DATE_TIME_CHANGED:
                if (!isSettingsCheckDue()) {
                    return false;
                }
                requestSettingsUpdate();
                return true;
            case GCM_TOKEN_UPDATED:
                // Returns true either way, and requests only when the token needs sending.
                if (!sendPushTokenIfChanged()) {
                    return true;
                }
                requestSettingsUpdate();
                return true;
            case NOTIFY_API_SETTINGS_PERIODIC_UPDATE:
                // The alarm can fire before a check is due, for example after a request made for
                // another reason, so the age is checked first.
                if (isSettingsCheckDue()) {
                    requestSettingsUpdate();
                }
                return true;
            case NOTIFY_API_SETTINGS_UPDATE_NOW:
            case NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED:
                requestSettingsUpdate();
                return true;
            case SERVER_ACTION_RESULT:
                ResponseBase response = (ResponseBase) MessageHelper.getArg(msg);
                // Only InstanceApiResponse results are applied. Other successful responses return
                // false.
                if (response.isOk()) {
                    Logger.logDebugFormat("NotifyApiSettings", "Server action (%s) result: %s", response.request.getId(), response);
                    if (!(response instanceof InstanceApiResponse)) {
                        return false;
                    }
                    InstanceApiResponse settingsResponse = (InstanceApiResponse) response;
                    StorageConfig storageConfig = this.storage.get();
                    Long serverTimeStamp = settingsResponse.server_time;
                    if (serverTimeStamp != null) {
                        storageConfig.putValue("notify_config_server_timestamp", serverTimeStamp.longValue());
                    }
                    // Pending referrer and install time are cleared only when they equal what this
                    // request sent. Values that changed while it was in flight stay pending for
                    // the next request.
                    Pair<String, Long> installParams = ((InstanceRequest) settingsResponse.request).getInstallReferrer();
                    if (installParams != null) {
                        String pendingReferrer = storageConfig.getValue("notify_pending_referrer");
                        if (!(installParams.first == null || pendingReferrer == null || !TextUtils.equals(installParams.first, pendingReferrer))) {
                            storageConfig.removeValue("notify_pending_referrer");
                        }
                        Long installTime = storageConfig.getLongValue("notify_pending_install_time", null);
                        if (!(installTime == null || installParams.second == null || !(installTime.longValue() == installParams.second.longValue()))) {
                            storageConfig.removeValue("notify_pending_install_time");
                        }
                    }
                    // The token this request sent becomes last sent, and the pending token is
                    // dropped.
                    String pushToken = settingsResponse.request.getPushToken();
                    if (!TextUtils.isEmpty(pushToken)) {
                        storageConfig.putValue("notify_last_sent_push_token", pushToken).removeValue("notify_pending_push_token");
                    }
                    // Recording the check time resets the 24-hour due age and ends first-request
                    // throttling.
                    storageConfig.putValue("notify_settings_time", System.currentTimeMillis());
                    String instanceSecret = settingsResponse.request.getInstanceSecret();
                    if (!TextUtils.isEmpty(instanceSecret)) {
                        storageConfig.putValue("notify_instance_secret", instanceSecret).removeValue("notify_pending_instance_secret");
                    }
                    Long settingsTimeout = settingsResponse.getUpdateTimeout();
                    // A positive server timeout reschedules the periodic settings alarm and is
                    // saved so initialize can reuse it later.
                    if (settingsTimeout != null && settingsTimeout.longValue() > 0) {
                        AlarmReceiver.Builder settingsAlarm = this.alarmFactory.get().createBuilder();
                        settingsAlarm.intent.setAction(MessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name());
                        settingsAlarm.repeating = true;
                        settingsAlarm.setInterval(settingsTimeout.longValue()).schedule();
                        storageConfig.putValue("notify_settings_timeout", settingsTimeout.longValue());
                    }
                    Integer gcmTokenDelayAfterDrop = settingsResponse.getGcmDelayAfterSignout();
                    if (gcmTokenDelayAfterDrop != null) {
                        storageConfig.putValue("notify_gcm_registration_delay_after_userid_drop", gcmTokenDelayAfterDrop.intValue());
                    }
                    Integer refreshPushTokenTimeout = settingsResponse.getRefreshPushTokenTimeout();
                    if (refreshPushTokenTimeout != null) {
                        storageConfig.putValue("notify_refresh_push_token_timeout", refreshPushTokenTimeout.intValue());
                    }
                    Long serverTime = settingsResponse.server_time;
                    if (serverTime != null) {
                        // The offset is server time minus device time at processing. Example:
                        // server 1,000,500 and device 1,000,000 store 500. A non-positive server
                        // time is logged and leaves the old offset in place.
                        long serverTimeMillis = serverTime.longValue();
                        long deviceTimeMillis = System.currentTimeMillis();
                        boolean trackServerTime = false;
                        if (serverTimeMillis > 0) {
                            this.storage.get().putValue("notify_server_diff", serverTimeMillis - deviceTimeMillis);
                            trackServerTime = true;
                        }
                        if (!trackServerTime) {
                            Logger.logErrorFormatted("NotifyApiSettings", "Failed to set server time: %s", serverTime);
                        }
                    }
                    Integer notifyContentDownloadTimeout = settingsResponse.getNotifyContentTimeout();
                    if (notifyContentDownloadTimeout != null) {
                        storageConfig.putValue("notify_content_timeout", notifyContentDownloadTimeout.intValue());
                    }
                    // All nine flags are overwritten on every successful response with what the
                    // server sent.
                    this.featureFlags.get().setFlag("notify_upload_events", settingsResponse.getUploadEvents());
                    this.featureFlags.get().setFlag("notify_save_events", settingsResponse.getSavePermanentEvents());
                    this.featureFlags.get().setFlag("notify_use_aggregation", settingsResponse.getUseAggregation());
                    this.featureFlags.get().setFlag("notify_keep_toast", settingsResponse.getUseKeepToast());
                    this.featureFlags.get().setFlag("notify_keep_activity", settingsResponse.getUseKeepActivity());
                    this.featureFlags.get().setFlag("notify_restore_content", settingsResponse.getUseRestoreContent());
                    this.featureFlags.get().setFlag("notify_use_inapp", settingsResponse.getUseInapp());
                    this.featureFlags.get().setFlag("notify_use_banner", settingsResponse.getUseBanner());
                    this.featureFlags.get().setFlag("notify_restrict_background_optimization", settingsResponse.getRestrictBackgroundOptimization());
                    StorageConfig eventManagerStorage = this.storage.get();
                    // Only positive event and in-app values are stored, so zero or negative values
                    // from the server keep the previous setting.
                    Long eventsTimeout = settingsResponse.getUploadEventsTimeout();
                    if (!(eventsTimeout == null || eventsTimeout.longValue() <= 0)) {
                        eventManagerStorage.putValue("notify_upload_events_timeout", eventsTimeout.longValue());
                    }
                    Integer maxEvents = settingsResponse.getMaxEventsPerUpload();
                    if (maxEvents != null && maxEvents.intValue() > 0) {
                        eventManagerStorage.putValue("notify_max_events_per_upload", maxEvents.intValue());
                    }
                    Long splitInterval = settingsResponse.getEventsSplitInterval();
                    if (!(splitInterval == null || splitInterval.longValue() <= 0)) {
                        eventManagerStorage.putValue("notify_event_split_interval", splitInterval.longValue());
                    }
                    StorageConfig messageShowStorage = this.storage.get();
                    Long inappGlobalTimeout = settingsResponse.getInappGlobalShowTimeout();
                    if (!(inappGlobalTimeout == null || inappGlobalTimeout.longValue() <= 0)) {
                        messageShowStorage.putValue("notify_inapp_global_show_timeout", inappGlobalTimeout.longValue());
                    }
                    Long inappFetchTimeout = settingsResponse.getInappFetchTimeout();
                    if (!(inappFetchTimeout == null || inappFetchTimeout.longValue() <= 0)) {
                        messageShowStorage.putValue("notify_inapp_fetch_timeout", inappFetchTimeout.longValue());
                    }
                    Long inappForceFetchTimeout = settingsResponse.getInappForceFetchTimeout();
                    if (!(inappForceFetchTimeout == null || inappForceFetchTimeout.longValue() <= 0)) {
                        messageShowStorage.putValue("notify_inapp_force_fetch_timeout", inappForceFetchTimeout.longValue());
                    }
                    // The only commit in this branch, so it persists every put above, including
                    // the flag writes, all made through the same storage.
                    storageConfig.commitSync();
                    return true;
                } else {
                    // The error branch handles only NotifyApiResponseBase responses, and it
                    // returns true whatever the response type.
                    Logger.logErrorFormatted("NotifyApiSettings", "Server action (%s) error: %s", response.request.getId(), response);
                    boolean forceUpdateSettings = false;
                    if (response instanceof NotifyApiResponseBase) {
                        NotifyApiResponseBase notifyApiResponse = (NotifyApiResponseBase) response;
                        // For an undefined application the settings are requested again.
                        if (notifyApiResponse.status == NotifyApiResponseBase.Status.ERROR
                                && notifyApiResponse.detail_status == NotifyApiResponseBase.DetailStatus.UNDEFINED_APPLICATION) {
                            forceUpdateSettings = true;
                        }
                        if (forceUpdateSettings) {
                            requestSettingsUpdate();
                        }
                        // For a bad signature the listeners are notified, a new pending secret
                        // replaces the confirmed one, and a request carrying it is started.
                        if (notifyApiResponse.getStatus() == NotifyApiResponseBase.Status.ERROR
                                && notifyApiResponse.getDetailStatus() == NotifyApiResponseBase.DetailStatus.INCORRECT_SIGNATURE) {
                            Logger.logErrorMessage("NotifyApiSettings", "Found incorrect signature!");
                            this.messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_INCORRECT_SIGNATURE, (Object) null));
                            generateInstanceSecret();
                            requestSettingsUpdate();
                        }
                        // The event value has the form "<api name>_<status>_<detail status>", so
                        // errors can be counted per API.
                        this.eventManager.get().collectEvent("ResponseError",
                                String.format(Locale.US, "%s_%s_%s",
                                        ((NotifyApiRequest) notifyApiResponse.request).getApiNameForStatistics(),
                                        notifyApiResponse.getStatus(),
                                        notifyApiResponse.getDetailStatus()), null, null, 5);
                    }
                    return true;
                }
            case SERVER_ACTION_FAILURE:
                // Arg 0 is the request and arg 1 is the throwable that ended it.
                RequestBase action = (RequestBase) MessageHelper.getArg(msg, 0);
                Throwable throwable = (Throwable) MessageHelper.getArg(msg, 1);
                Logger.logErrorFormat("NotifyApiSettings", throwable, "Server action (%s) failure", action);
                // Failures of other request types are left to other handlers by returning false.
                if (!(action instanceof NotifyApiRequest) && !(action instanceof ConstantDataRequest)) {
                    return false;
                } else if (throwable instanceof IOException) {
                    return true;
                } else if (throwable instanceof ServerException) {
                    ServerException serverException = (ServerException) throwable;
                    // The event value has the form "<api name>_<HTTP status>", for example "<api
                    // name>_404".
                    this.eventManager.get().collectEvent("ResponseHttpError", String.format(Locale.US, "%s_%d",
                            action.getApiNameForStatistics(), serverException.statusCode), null, null, 1);
                    return true;
                } else {
                    this.eventManager.get().collectEvent("ResponseFailure", String.format(Locale.US, "%s_%s",
                            action.getApiNameForStatistics(), throwable), null, null, 1);
                    return true;
                }
            case GCM_TOKEN_UPDATE_FAILED:
                Exception gcmException = (Exception) MessageHelper.getArg(msg, 0);
                // Arg 1 tells whether retries are exhausted, which adds a second event.
                boolean maxAttemptReached = ((Boolean) MessageHelper.getArg(msg, 1)).booleanValue();
                Logger.logErrorFormat("NotifyApiSettings", gcmException, "Gcm token obtain failure");
                this.eventManager.get().collectEvent("GcmTokenFailure", gcmException, null, null, 1);
                if (maxAttemptReached) {
                    this.eventManager.get().collectEvent("GcmTokenFailureMaxAttempt", null, null, null, 1);
                }
                return true;
            case GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED:
                String platformStatus = (String) MessageHelper.getArg(msg);
                StorageConfig configEditor = this.storage.get();
                // The marker key holds the time of the first report. API_RESET does not remove it,
                // so GpServicesNotAvailable is recorded once per storage.
                if (configEditor.getValue("notify_no_gcm_service_sent") != null) {
                    return true;
                }
                this.eventManager.get().collectEvent("GpServicesNotAvailable", platformStatus, null, null, 1);
                configEditor.putValue("notify_no_gcm_service_sent", System.currentTimeMillis()).commit();
                return true;
            case API_RESET:
                // Keys such as the instance secrets, pending referrer and install time, last app
                // version, token-refresh and user-drop delays, and fetch and show stamps are not
                // in this list and survive the reset.
                this.storage.get().removeValue("notify_pending_push_token").removeValue("notify_last_sent_push_token")
                        .removeValue("notify_settings_time").removeValue("notify_settings_timeout")
                        .removeValue("notify_server_diff").removeValue("notify_upload_events_timeout")
                        .removeValue("notify_max_events_per_upload").removeValue("notify_event_split_interval")
                        .removeValue("notify_config_server_timestamp").removeValue("notify_user_id")
                        .removeValue("notify_user_active_time").removeValue("notify_user_login_time")
                        .removeValue("notify_content_timeout").removeValue("notify_inapp_global_show_timeout")
                        .removeValue("notify_inapp_fetch_timeout").removeValue("notify_inapp_force_fetch_timeout")
                        .removeValue("notify_banner_fetch_timeout").removeValue("notify_banner_force_fetch_timeout")
                        .commitSync();
                // Each builder is set only to the action of one alarm scheduled in initialize, and
                // cancel is called on it.
                AlarmReceiver.Builder settingsCancel = this.alarmFactory.get().createBuilder();
                settingsCancel.intent.setAction(MessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name());
                settingsCancel.cancel();
                AlarmReceiver.Builder tokenCancel = this.alarmFactory.get().createBuilder();
                tokenCancel.intent.setAction(MessageType.GCM_REFRESH_TOKEN.name());
                tokenCancel.cancel();
                AlarmReceiver.Builder inappCancel = this.alarmFactory.get().createBuilder();
                inappCancel.intent.setAction(MessageType.NOTIFY_INAPP_FETCH_DATA.name());
                inappCancel.cancel();
                AlarmReceiver.Builder bannerCancel = this.alarmFactory.get().createBuilder();
                bannerCancel.intent.setAction(MessageType.NOTIFY_BANNER_FETCH_DATA.name());
                bannerCancel.cancel();
                NotifyDefaultSettings featureFlags = this.featureFlags.get();
                // Removing the stored flags makes isFeatureEnabled fall back to the defaults.
                for (String key : NotifyDefaultSettings.defaultFlags.keySet()) {
                    featureFlags.storage.removeValue(key);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean shouldFetchInApp() {
        StorageConfig storage = this.storage.get();
        // Fetches when the last fetch is older than the timeout, or in the future after a clock
        // change. Example: never fetched reads as 0, so the gap is huge and the result is true. A
        // fetch 30 minutes ago with the one-hour default gives false.
        long maxTimeout = storage.getLongValue("notify_inapp_fetch_timeout", Long.valueOf(ONE_HOUR_MS)).longValue();
        long timeBetween = System.currentTimeMillis() - storage.getLongValue("notify_inapp_last_fetch", Long.valueOf(0)).longValue();
        return timeBetween < 0 || timeBetween > maxTimeout;
    }

    @Override
    public boolean shouldFetchBanner() {
        StorageConfig storage = this.storage.get();
        // Same rule as shouldFetchInApp, applied to the banner keys.
        long maxTimeout = storage.getLongValue("notify_banner_fetch_timeout", Long.valueOf(ONE_HOUR_MS)).longValue();
        long timeBetween = System.currentTimeMillis() - storage.getLongValue("notify_banner_last_fetch", Long.valueOf(0)).longValue();
        return timeBetween < 0 || timeBetween > maxTimeout;
    }

    @Override
    public void markLastFetchInApp() {
        // Stores device time, which shouldFetchInApp compares with the current device time.
        this.storage.get().putValue("notify_inapp_last_fetch", System.currentTimeMillis());
    }

    @Override
    public void markLastFetchBanner() {
        this.storage.get().putValue("notify_banner_last_fetch", System.currentTimeMillis());
    }

    @Override
    public void markLastShowInApp() {
        this.storage.get().putValue("notify_inapp_last_show", System.currentTimeMillis());
    }

    @NonNull
    @Override
    public Long getLastShowInApp() {
        // A result of 0 means no show has been recorded.
        return this.storage.get().getLongValue("notify_inapp_last_show", Long.valueOf(0));
    }

    @NonNull
    @Override
    public Long getInAppGlobalShowTimeout() {
        // Defaults to five minutes when the server has sent no positive global show timeout.
        return this.storage.get().getLongValue("notify_inapp_global_show_timeout", Long.valueOf(TimeUnit.MINUTES.toMillis(5)));
    }
}
