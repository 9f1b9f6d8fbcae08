package ru.pelraro.notify.core.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.internal.Preconditions;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Future;

import lanrabex.core.ApiDependencies;
import lanrabex.core.HandlerProvider;
import lanrabex.device.DeviceIdentity;
import lanrabex.device.FileChecker;
import lanrabex.bus.MessageType;
import lanrabex.bus.MessageHelper;
import lanrabex.cache.NotifyGcmListener;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.R;
import ru.pelraro.notify.core.gcm.GcmProcessWorker;
import ru.pelraro.notify.core.utils.AppUtils;

/**
 * Process-wide entry points. The lazy fields use double-checked locking on the class, which is why
 * they are volatile.
 */
public final class InternalFactory {

    @SuppressLint("StaticFieldLeak")
    public static volatile NotifyModule configHolder;

    @Nullable
    public static volatile ApiDependencies component;

    @Nullable
    public static volatile String serverId;
    public static volatile boolean initialized = false;

    public static final LinkedList<Runnable> pendingTasks = new LinkedList<>();

    public static NotifyModule getConfig() {
        if (configHolder == null) {
            synchronized (InternalFactory.class) {
                if (configHolder == null) {
                    configHolder = new NotifyModule();
                }
            }
        }

        return configHolder;
    }

    public static void notifyConfigChanged() {
        ApiDependencies current;
        if ((current = component) != null) {
            current.get().onApplicationStartConfigChanged();
        }
    }

    @NonNull
    public static ApiDependencies getComponent(@NonNull Context context) {
        if (component == null) {
            synchronized (InternalFactory.class) {
                if (component == null) {
                    NotifyModule config = getConfig();
                    // Only the first caller's context goes into the shared config. Later calls
                    // reuse the component built with it.
                    config.state.context = context;
                    NotifyModule module = Preconditions.checkNotNull(config);
                    if (module == null) {
                        module = new NotifyModule();
                    }
                    component = new NotifyComponent(module);
                }
            }
        }

        return component;
    }

    @NonNull
    public static HandlerProvider getManager(@NonNull Context context) {
        // Pending tasks run under the class lock before the first manager is handed out. They are
        // never removed from the list. If one throws, initialized stays false and every task runs
        // again on the next call.
        if (!initialized) {
            synchronized (InternalFactory.class) {
                if (!initialized) {
                    for (Runnable action : pendingTasks) {
                        action.run();
                    }

                    initialized = true;
                }
            }
        }

        return getComponent(context).get();
    }

    public static boolean isInstallationVerified(@NonNull Context context) {
        return DeviceIdentity.identityStore.isVerified(DeviceIdentity.getIdentity(context))
            || FileChecker.Checker.exists(new File(AppUtils.getFilesDir(context), "VERIFY_INSTALLATION"));
    }

    public static void onMessageReceived(@NonNull Context context,
        @Nullable String senderId,
        @NonNull Map<String, String> content) {
        Logger.logVerboseFormat("InternalFactory", "message received from %s with data %s", senderId,
            content);

        // A missing or empty sender is replaced with this app's own server id, so such messages
        // always pass the sender check below.
        if (senderId == null || TextUtils.isEmpty(senderId)) {
            senderId = getServerId(context);
        }

        // A message is dropped unless the sender matches and the installation is verified, either
        // by the identity store or by the VERIFY_INSTALLATION file.
        if (!TextUtils.equals(senderId, getServerId(context)) || !isInstallationVerified(context)) {
            Logger.logErrorMessage("InternalFactory", String.format("Unknown serverId = %s, expected = %s",
                senderId, getServerId(context)));
            return;
        }

        // The map is copied so the caller's map stays unchanged. "from" always holds the resolved
        // sender.
        HashMap<String, String> data = new HashMap<>(content);
        data.put("from", senderId);
        GcmProcessWorker.enqueue(context, data);
    }

    @NonNull
    public static String getServerId(@NonNull Context context) {
        // The id is resolved once per process. Whatever resolveServerId returns, including the
        // "empty" fallback, stays cached.
        if (serverId == null) {
            synchronized (InternalFactory.class) {
                if (serverId == null) {
                    serverId = resolveServerId(context);
                }
            }
        }

        return serverId;
    }

    public static Future<?> submitRequest(@NonNull Context context,
        @NonNull String senderId,
        @NonNull NotifyGcmListener callback,
        @NonNull Runnable action) {
        return getComponent(context).get().getBackgroundWorker().submit(() -> {
            requestData(context, senderId, callback, action);
        });
    }

    /**
     * The lookup order is platform manager id, then the lanrabex_server_id resource, then
     * manifest meta-data, then the literal "empty". An empty string counts as absent at each step.
     */
    @NonNull
    public static String resolveServerId(@NonNull Context context) {
        String id;
        if ((id = getConfig().resolvePlatformManager().getId(context)) != null && !TextUtils.isEmpty(id)) {
            return id;
        }

        String defaultId = context.getResources().getString(R.string.lanrabex_server_id);
        if (!TextUtils.isEmpty(defaultId)) {
            return defaultId;
        }


        final boolean showLog = getConfig().state.enabled;
        String manifestServerId;
        if ((manifestServerId = AppUtils.getMetaData(context, "ru.pelraro.lanrabex.server_id")) != null && !TextUtils.isEmpty(
            manifestServerId)) {
            // A "server_id:" prefix is stripped; the raw value is kept if nothing follows it
            if (manifestServerId.startsWith("server_id:")) {
                String strippedId;
                // For example, "server_id:abc" yields "abc".
                if (!TextUtils.isEmpty(strippedId = manifestServerId.substring("server_id:".length()))) {
                    return strippedId;
                }
                if (showLog) {
                    Logger.logErrorFormatted("InternalFactory",
                        "%s server id provided in Manifest is illegal", "Lanrabex");
                } else {
                    Logger.logDebugFormat("InternalFactory",
                        "%s server id provided in Manifest is illegal", "Lanrabex");
                }
            }

            return manifestServerId;
        }

        if (showLog) {
            Logger.logErrorFormatted("InternalFactory",
                "%s server id must be provided ether in an application Manifest or in %s.xml (see %sFactory class "
                    + "javadoc)", "Lanrabex", "lanrabex", "Notification");
        } else {
            Logger.logDebugFormat("InternalFactory",
                "%s server id must be provided ether in an application Manifest or in %s.xml (see %sFactory class "
                    + "javadoc)", "Lanrabex", "lanrabex", "Notification");
        }

        // The result is never null. This literal is cached like a real id.
        return "empty";
    }

    @NonNull
    public static Map<String, String> bundleToMap(@NonNull Bundle bundle) {
        final HashMap<String, String> data = new HashMap<>();
        // This key is added before the loop, so a bundle key with the same name replaces it.
        data.put("action_name", "process_message");
        for (String key : bundle.keySet()) {
            // A missing or non-string value comes back as null and is stored as null.
            final String value = bundle.getString(key);
            data.put(key, value);
        }
        return data;
    }

    public static void requestData(Context context, String senderId, NotifyGcmListener callback, Runnable action) {
        try {
            Message message = MessageHelper.createMessage(MessageType.NOTIFY_STATE_DELAYED_MESSAGE, senderId,
                MessageHelper.createMessage(MessageType.NOTIFY_MANAGER_REQUEST_DATA, senderId, callback));
            // The background worker thread blocks here until the core handles the wrapped request.
            getManager(context).postAndWait(message);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the Future from submitRequest completes
            // normally.
            Logger.logError("InternalFactory", "Failed request inapp data", e);
        } finally {
            // This runs after success and failure alike, so the caller's completion step always
            // happens.
            action.run();
        }
    }
}
