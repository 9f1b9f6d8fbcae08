/*
 * Base class for Notify API requests, which go to "api/<method>" on a host that app manifest
 * meta-data may override. It always reports JSON and gzip bodies. It holds the device info and
 * request data, and serializes that data to JSON except for ConstantRequestData. Its static put*
 * helpers are the building blocks subclasses use to fill request bodies. The "Stored" variants
 * first look up a stored value under the same key and fall back to the given value. The "Required"
 * variants throw IllegalArgumentException when they end up with null.
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import lanrabex.device.InstanceInfo;
import lanrabex.device.StorageConfig;
import lanrabex.session.Logger;
import lanrabex.network.Identifiable;
import lanrabex.network.Tag;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.AppUtils;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public abstract class NotifyApiRequest<T extends NotifyApiResponseBase> extends RequestBase<T> {
    /**
     * Source of device properties and of the Context passed to the base request.
     */
    public final InstanceInfo deviceInfo;
    /**
     * Either a ConstantRequestData or a subclass-specific data object; getSerializedData treats
     * the two differently.
     */
    public final Identifiable requestData;

    public static void putIfNotNull(@NonNull JSONObject json, @NonNull String key, @Nullable Object value) throws JSONException {
        // Null values leave the key absent instead of writing JSON null; non-null values overwrite
        // any earlier value under that key.
        if (value != null) {
            json.put(key, value);
        }
    }

    public static void putRequired(@NonNull JSONObject json, @NonNull String key, @Nullable Object value) throws JSONException {
        if (value != null) {
            json.put(key, value);
            return;
        }
        // The key goes only into the log message; the exception itself does not name it.
        Logger.logErrorMessage("NotifyApiRequestBase", String.format(Locale.US, "Argument %s can't be null", key));
        throw new IllegalArgumentException("Argument can't be null");
    }

    // A value stored under the same key takes the place of the given one; null values are skipped
    public static <T> void putStoredIfNotNull(@NonNull JSONObject json, @NonNull String key, @Nullable Object value, @NonNull Class<T> type, @NonNull StorageConfig storageConfig) throws JSONException {
        // The type argument picks which storage getter is used; any type other than String, Long
        // or Integer skips the storage lookup and goes straight to the given value.
        if (type == String.class) {
            String storedValue = storageConfig.getValue(key);
            if (storedValue != null) {
                putIfNotNull(json, key, storedValue);
                return;
            }
        } else if (type == Long.class) {
            // The null default makes an absent stored number fall through to the given value
            // instead of a zero.
            Long longValue = storageConfig.getLongValue(key, null);
            if (longValue != null) {
                putIfNotNull(json, key, longValue);
                return;
            }
        } else if (type == Integer.class) {
            Integer integerValue = storageConfig.getIntegerValue(key, null);
            if (integerValue != null) {
                putIfNotNull(json, key, integerValue);
                return;
            }
        }
        // Reached when nothing is stored under the key; a null given value then leaves the key
        // out.
        putIfNotNull(json, key, value);
    }

    // A value stored under the same key takes the place of the given one; a null value fails
    public static <T> void putStoredRequired(@NonNull JSONObject json, @NonNull String key, @Nullable Object value, @NonNull Class<T> type, @NonNull StorageConfig storageConfig) throws JSONException {
        if (type == String.class) {
            String storedValue = storageConfig.getValue(key);
            if (storedValue != null) {
                putRequired(json, key, storedValue);
                return;
            }
        } else if (type == Long.class) {
            Long longValue = storageConfig.getLongValue(key, null);
            if (longValue != null) {
                putRequired(json, key, longValue);
                return;
            }
        } else if (type == Integer.class) {
            Integer integerValue = storageConfig.getIntegerValue(key, null);
            if (integerValue != null) {
                putRequired(json, key, integerValue);
                return;
            }
        }
        // Reached when nothing is stored; a null given value here throws IllegalArgumentException
        // through putRequired.
        putRequired(json, key, value);
    }

    public NotifyApiRequest(@NonNull InstanceInfo instanceInfo, @NonNull NetworkManager networkManager, @NonNull NotifyModule.CoreState coreState, @NonNull Identifiable identifiable) {
        // The Context is taken from the device info, so the two always belong together.
        super(instanceInfo.getContext(), networkManager, coreState);
        this.deviceInfo = instanceInfo;
        this.requestData = identifiable;
    }

    /**
     * The manifest meta-data ru.pelraro.lanrabex.api_url, when set (e.g. "http://127.0.0.1:8080/"),
     * replaces the given base URL.
     */
    @NonNull
    public static String apiUrlOr(@NonNull Context context, @NonNull String baseUrl) {
        String apiUrl = AppUtils.getMetaData(context, "ru.pelraro.lanrabex.api_url");
        return TextUtils.isEmpty(apiUrl) ? baseUrl : apiUrl;
    }

    @Override
    @NonNull
    public String getApiHost() {
        // Returns the manifest override when it is set, otherwise the default API host.
        return apiUrlOr(context, "https://api.example/");
    }

    @Override
    @NonNull
    public String getApiPath() {
        // With method name "instance/abc" this gives "api/instance/abc".
        return String.format(Locale.US, "%s/%s", "api", getMethodName());
    }

    @Override
    public boolean postJsonData() {
        // Every request of this family reports its body as JSON, and as gzip below.
        return true;
    }

    @Override
    public boolean postGzipData() {
        return true;
    }

    @Override
    public Identifiable getRequestData() {
        return this.requestData;
    }

    @Override
    public Tag getSerializedData() throws JsonParseException {
        Identifiable identifiable = this.requestData;
        if (identifiable instanceof ConstantRequestData) {
            // Constant data is not written out as JSON; an empty Tag is returned instead.
            return new Tag("");
        }
        return new Tag(JsonHelper.toJson(identifiable));
    }
}
