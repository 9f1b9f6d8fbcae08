/*
 * Keeps the app's push registration id current. initialize() subscribes to GCM_REFRESH_TOKEN on
 * the bus and starts a refresh when no id is stored, and handleMessage starts one for each such
 * message. refreshToken holds the device lock for this object across the asynchronous platform
 * call, stores the token and announces the result on the bus. On failure it reschedules itself on
 * the core Handler with a higher attempt count. The id lives in the shared StorageConfig, so
 * isRegistered and getRegistrationId see a new token as soon as onSuccess records it.
 */
package lanrabex.config;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.AppResources;
import lanrabex.core.HandlerProvider;
import lanrabex.core.Initializable;
import lanrabex.device.DeviceLock;
import lanrabex.device.StorageConfig;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.OnResultListener;

/**
 * Holds the push token (registration id) of this app. On GCM_REFRESH_TOKEN, and at start when
 * there is none, it asks the platform for a token for the server id, stores it and posts
 * GCM_TOKEN_UPDATED; a failure is posted as GCM_TOKEN_UPDATE_FAILED (the exception, whether it was
 * the last attempt) and tried again after RETRY_DELAY_MS, MAX_ATTEMPTS times in all. A platform
 * that is not available is posted as GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED with its status.
 */
public class ConfigCache implements Initializable, MessageHandler {
    public static final String REGISTRATION_ID = "notify_registration_id";
    public static final int MAX_ATTEMPTS = 3;
    public static final long RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(1);

    public final Context context;
    public final DeviceLock deviceLock;
    public final HandlerProvider handlerProvider;
    public final MessageDispatcher messageBus;
    public final AppResources appResources;
    public final PlatformManager platformManager;
    public final StorageConfig storage;

    public ConfigCache(@NonNull Context context, @NonNull DeviceLock deviceLock, @NonNull HandlerProvider handlerProvider,
                       @NonNull MessageDispatcher messageBus, @NonNull AppResources appResources,
                       @NonNull PlatformManager platformManager, @NonNull StorageConfig storage) {
        this.context = context;
        this.deviceLock = deviceLock;
        this.handlerProvider = handlerProvider;
        this.messageBus = messageBus;
        this.appResources = appResources;
        this.platformManager = platformManager;
        this.storage = storage;
    }

    @Nullable
    public String getRegistrationId() {
        return storage.getValue(REGISTRATION_ID);
    }

    public boolean isRegistered() {
        // A missing id and an empty one both count as unregistered, so either makes initialize()
        // ask for a token.
        return !TextUtils.isEmpty(getRegistrationId());
    }

    @Override
    public void initialize() {
        messageBus.register(Collections.singletonList(MessageType.GCM_REFRESH_TOKEN), this);
        if (!isRegistered()) {
            // Every refresh, whether started here or by a message, begins its count at attempt 1.
            refreshToken(1);
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // Any other message type is declined with false; NORMAL mode logs the type name of every
        // message seen.
        if (MessageHelper.getType(message, "ConfigCache", MessageHelper.MessageMode.NORMAL) != MessageType.GCM_REFRESH_TOKEN) {
            return false;
        }
        // The optional argument is read as a Bundle and used only for the log line; a message
        // without one logs null.
        final Bundle extras = MessageHelper.getArg(message);
        Logger.logDebugFormat("ConfigCache", "refresh push token (%s)",
                extras == null ? null : extras.getString("gcm_token_check_type"));
        refreshToken(1);
        return true;
    }

    /**
     * The device lock is held while the platform is asked.
     */
    public final void refreshToken(final int attempt) {
        // An unavailable platform ends the refresh without taking the lock or scheduling a retry,
        // and its status becomes the message argument.
        if (!platformManager.isPlatformAvailable(context)) {
            Logger.logErrorFormatted("ConfigCache", "platform %s is not available", platformManager.getName());
            messageBus.post(MessageHelper.createMessage(MessageType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED,
                    platformManager.getStatus(context)));
            return;
        }
        // serverId is read only after ensureLoaded(), and the lock is taken just before the
        // asynchronous call so that every callback path can release it.
        appResources.ensureLoaded();
        deviceLock.acquireLock(this, true, 0);
        platformManager.getToken(context, appResources.serverId, new OnResultListener<String>() {
            @Override
            public void onSuccess(@Nullable String token) {
                Logger.logDebug("ConfigCache", "push token received");
                // A null token is recorded as a removal, which makes isRegistered() return false
                // afterwards.
                storage.putValue(REGISTRATION_ID, token).commit();
                messageBus.post(MessageHelper.createMessage(MessageType.GCM_TOKEN_UPDATED, token));
                // Released only after the token is stored and announced, so the process stays
                // awake through both steps.
                deviceLock.releaseLock(ConfigCache.this);
            }

            @Override
            public void onFailure(@NonNull Exception error) {
                // Attempts run 1, 2, 3: failures at 1 and 2 schedule the next attempt
                // RETRY_DELAY_MS later, and the failure at 3 is posted with true and ends the
                // chain.
                final boolean maxAttemptReached = attempt >= MAX_ATTEMPTS;
                messageBus.post(MessageHelper.createMessage(MessageType.GCM_TOKEN_UPDATE_FAILED, error, maxAttemptReached));
                // The lock is dropped before waiting, so it is not held during the one-minute
                // delay; the retry takes it again.
                deviceLock.releaseLock(ConfigCache.this);
                if (maxAttemptReached) {
                    return;
                }
                // The retry runs on the core thread's Handler and starts refreshToken from the
                // top, availability check included.
                handlerProvider.getDispatcher().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshToken(attempt + 1);
                    }
                }, RETRY_DELAY_MS);
            }
        });
    }
}
