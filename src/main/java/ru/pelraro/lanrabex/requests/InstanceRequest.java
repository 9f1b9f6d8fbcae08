/*
 * Builds the JSON body of the PUT to "api/instance/<id>", which describes this app instance:
 * install referrer, push token, user, device properties, SIM and network data, location, granted
 * permissions and environment. getPostData chooses between two parallel sets of put* helpers. In
 * debug mode with a StorageConfig present, the stored-value variants let saved values override
 * collected ones. Otherwise the plain variants read live values only. Required fields come from
 * putRequired/putStoredRequired, so a missing one throws IllegalArgumentException before any body
 * exists. The first successful body is cached in postData and reused by later calls.
 */
package ru.pelraro.lanrabex.requests;

import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import dagger.Lazy;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Locale;

import lanrabex.component.AppResources;
import lanrabex.config.ConfigCache;
import lanrabex.device.DataStore;
import lanrabex.device.InstanceInfo;
import lanrabex.device.PropertyKey;
import lanrabex.device.StorageConfig;
import lanrabex.network.Tag;
import lanrabex.sim.SimCardData;
import lanrabex.sim.SimCardDataProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.AppUtils;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public class InstanceRequest extends NotifyApiRequest {
    public final AppResources application;
    /**
     * Held as a dagger Lazy, so the DataStore is created on the first get(), which happens only
     * when a live last location is needed.
     */
    public final Lazy<DataStore> locationProvider;
    public final NullGuard nullGuard;
    public final PlatformManager platformManager;
    /**
     * Cache for the encoded body. It stays null until getPostData first succeeds.
     */
    public byte[] postData;
    public final NotifyApiSettings settings;
    /**
     * Lazy for the same reason as locationProvider: it is resolved only when live SIM data is read
     * under the tracking feature flag.
     */
    public final Lazy<SimCardDataProvider> simCardProvider;

    public static class NullGuard {
    }

    public InstanceRequest(@NonNull NetworkManager networkManager, @NonNull AppResources appResources, @NonNull InstanceInfo instanceInfo, @NonNull Lazy<DataStore> locationProvider, @NonNull Lazy<SimCardDataProvider> simCardProvider, @NonNull ConfigCache configCache, @NonNull NotifyApiSettings notifyApiSettings, @NonNull PlatformManager platformManager, @NonNull NotifyModule.CoreState coreState) {
        // Builds fresh request data from settings; the instance secret goes in only when
        // needToSendInstanceSecret() is true, otherwise that field is null and no
        // "instance_secret" key is sent.
        super(instanceInfo, networkManager, coreState, new InstanceRequestData(notifyApiSettings.getInstallParams(), notifyApiSettings.getUserId(), configCache.getRegistrationId(), notifyApiSettings.needToSendInstanceSecret() ? notifyApiSettings.getInstanceSecret() : null));
        this.nullGuard = new NullGuard();
        this.application = appResources;
        this.locationProvider = locationProvider;
        this.simCardProvider = simCardProvider;
        this.settings = notifyApiSettings;
        this.platformManager = platformManager;
    }

    /**
     * Rebuilds the request from a Tag holding the InstanceRequestData JSON, the form
     * NotifyApiRequest.getSerializedData writes for non-constant data.
     */
    public InstanceRequest(@NonNull NetworkManager networkManager, @NonNull AppResources appResources, @NonNull InstanceInfo instanceInfo, @NonNull Lazy<DataStore> locationProvider, @NonNull Lazy<SimCardDataProvider> simCardProvider, @NonNull NotifyApiSettings notifyApiSettings, @NonNull NotifyModule.CoreState coreState, @NonNull PlatformManager platformManager, @NonNull Tag tag) {
        super(instanceInfo, networkManager, coreState, JsonHelper.fromJson(tag.value, InstanceRequestData.class));
        this.nullGuard = new NullGuard();
        this.application = appResources;
        this.locationProvider = locationProvider;
        this.simCardProvider = simCardProvider;
        this.settings = notifyApiSettings;
        this.platformManager = platformManager;
    }

    @Override
    @NonNull
    public String getApiNameForStatistics() {
        return "instance";
    }

    @Override
    public String getMethodName() {
        // For an instance id "abc" this yields "instance/abc", which getApiPath turns into
        // "api/instance/abc".
        return String.format(Locale.US, "%s/%s", "instance", this.deviceInfo.getId());
    }

    @Override
    public HttpConnection.Method getHttpMethod() {
        return HttpConnection.Method.PUT;
    }

    @Override
    @VisibleForTesting(otherwise = 4)
    @Nullable
    public byte[] getPostData() throws ClientException {
        // Once built, the same bytes are returned even if settings, location or permissions change
        // afterwards.
        byte[] cached = this.postData;
        if (cached != null) {
            return cached;
        }
        // Both constructors pass an InstanceRequestData to the base class, so this cast holds for
        // every instance.
        InstanceRequestData instanceRequestData = (InstanceRequestData) this.requestData;
        JSONObject json = new JSONObject();
        try {
            StorageConfig storageConfig = this.coreState.getNotifier();
            // Stored values replace the collected ones only in debug mode
            boolean useStoredValues = this.coreState.enabled && storageConfig != null;
            // The flag is sent whenever debug mode is on, even when getNotifier() is null and the
            // collected values are used.
            if (this.coreState.enabled) {
                json.put("debug_mode", 1);
            }
            if (useStoredValues) {
                putCommonParams(json, this.deviceInfo, this.settings, this.application, storageConfig);
                putInstanceParams(json, instanceRequestData, storageConfig);
                // JSONArray.class matches none of the storage lookups in putStoredRequired, so
                // capabilities is always ["signature"] on this path too.
                putStoredRequired(json, "capabilities", new JSONArray(Collections.singletonList("signature")), JSONArray.class, storageConfig);
                putLocation(json, storageConfig);
                putSimCardValues(json, storageConfig, this.settings);
                putPermissionsFromValues(json, storageConfig);
                // A non-empty stored "env" wins over the platform-derived value; an empty or
                // absent one falls back to putEnvironment.
                String env = storageConfig.getValue("env");
                if (TextUtils.isEmpty(env)) {
                    putEnvironment(json);
                } else {
                    putRequired(json, "env", env);
                }
            } else {
                // The order matches the stored branch step for step, so both paths emit the same
                // set of keys apart from optional ones.
                putCommonParams(json, this.deviceInfo, this.settings, this.application);
                putInstanceParams(json, instanceRequestData);
                putRequired(json, "capabilities", new JSONArray(Collections.singletonList("signature")));
                putLastLocation(json);
                putSimCardData(json, this.settings);
                putPermissions(json);
                putEnvironment(json);
            }
            // A JSONException or the IllegalArgumentException thrown by putRequired leaves
            // postData null, so the next call rebuilds the body from scratch.
            this.postData = json.toString().getBytes("UTF-8");
            return this.postData;
        } catch (JSONException e) {
            // JSON errors are rethrown as ClientException so callers deal with a single checked
            // type.
            throw new ClientException(e);
        } catch (UnsupportedEncodingException e) {
            throw new ClientException(e.toString(), ClientException.ErrorType.DEFAULT);
        }
    }

    public String getPushToken() {
        return ((InstanceRequestData) this.requestData).pushToken;
    }

    @Nullable
    public Pair<String, Long> getInstallReferrer() {
        InstanceRequestData instanceRequestData = (InstanceRequestData) this.requestData;
        if (instanceRequestData.installTimestamp == null && instanceRequestData.referrer == null) {
            return null;
        }
        return new Pair(instanceRequestData.referrer, instanceRequestData.installTimestamp);
    }

    @Nullable
    public String getInstanceSecret() {
        return ((InstanceRequestData) this.requestData).instanceSecret;
    }

    @Override
    public ResponseBase parseJsonAnswer(String response) throws JsonParseException {
        return JsonHelper.fromJson(response, InstanceApiResponse.class);
    }

    /**
     * Stored-value counterpart of the overload below with the same keys in the same order; each
     * key is first looked up in storageConfig and the collected value is used only when no stored
     * one exists.
     */
    public final void putInstanceParams(@NonNull JSONObject json, @NonNull InstanceRequestData instanceRequestData, @NonNull StorageConfig storageConfig) throws JSONException {
        putStoredIfNotNull(json, "install_referrer", instanceRequestData.referrer, String.class, storageConfig);
        putStoredIfNotNull(json, "install_time", instanceRequestData.installTimestamp, Long.class, storageConfig);
        putStoredIfNotNull(json, "instance_secret", instanceRequestData.instanceSecret, String.class, storageConfig);
        putStoredIfNotNull(json, "push_token", instanceRequestData.pushToken, String.class, storageConfig);
        putStoredIfNotNull(json, "last_user_active_time", this.settings.getLastUserActiveTime(), Long.class, storageConfig);
        putStoredIfNotNull(json, "config_time", this.settings.getLastSettingsUpdateServerTime(), Long.class, storageConfig);
        putStoredIfNotNull(json, "adv_id", this.deviceInfo.getStringProperty(PropertyKey.ADVERTISING_ID), String.class, storageConfig);
        putStoredIfNotNull(json, "device_core_count", this.deviceInfo.getIntProperty(PropertyKey.CORE_COUNT), Integer.class, storageConfig);
        putStoredIfNotNull(json, "device_ram_size", this.deviceInfo.getIntProperty(PropertyKey.RAM_SIZE), Integer.class, storageConfig);
        putStoredIfNotNull(json, "device_screen_width", this.deviceInfo.getIntProperty(PropertyKey.SCREEN_WIDTH), Integer.class, storageConfig);
        putStoredIfNotNull(json, "device_screen_height", this.deviceInfo.getIntProperty(PropertyKey.SCREEN_HEIGHT), Integer.class, storageConfig);
        // The Wi-Fi name is collected only when the "notify_device_id_tracking" feature is on.
        if (this.settings.isFeatureEnabled("notify_device_id_tracking")) {
            putStoredIfNotNull(json, "wifi", this.networkManager.getNetworkName(), String.class, storageConfig);
        }
        // From here on a null value with no stored replacement throws IllegalArgumentException and
        // aborts the whole body.
        putStoredRequired(json, "device_type", this.deviceInfo.getStringProperty(PropertyKey.DEVICE_TYPE), String.class, storageConfig);
        putStoredRequired(json, "notify_sdk_version", "0.2.10", String.class, storageConfig);
        putStoredRequired(json, "device_model", this.deviceInfo.getStringProperty(PropertyKey.DEVICE_NAME), String.class, storageConfig);
        putStoredRequired(json, "device_vendor", this.deviceInfo.getStringProperty(PropertyKey.DEVICE_VENDOR), String.class, storageConfig);
        putStoredRequired(json, "timezone", this.deviceInfo.getStringProperty(PropertyKey.TIME_ZONE), String.class, storageConfig);
        putStoredRequired(json, "locale", AppUtils.localeToString(this.deviceInfo.getCurrentLocale()), String.class, storageConfig);
    }

    /**
     * Live-value version: optional keys are skipped when null, and the required ones after the
     * wifi check throw when null.
     */
    public final void putInstanceParams(@NonNull JSONObject json, @NonNull InstanceRequestData instanceRequestData) throws JSONException {
        putIfNotNull(json, "install_referrer", instanceRequestData.referrer);
        putIfNotNull(json, "install_time", instanceRequestData.installTimestamp);
        putIfNotNull(json, "instance_secret", instanceRequestData.instanceSecret);
        putIfNotNull(json, "push_token", instanceRequestData.pushToken);
        putIfNotNull(json, "last_user_active_time", this.settings.getLastUserActiveTime());
        putIfNotNull(json, "config_time", this.settings.getLastSettingsUpdateServerTime());
        putIfNotNull(json, "adv_id", this.deviceInfo.getStringProperty(PropertyKey.ADVERTISING_ID));
        putIfNotNull(json, "device_core_count", this.deviceInfo.getIntProperty(PropertyKey.CORE_COUNT));
        putIfNotNull(json, "device_ram_size", this.deviceInfo.getIntProperty(PropertyKey.RAM_SIZE));
        putIfNotNull(json, "device_screen_width", this.deviceInfo.getIntProperty(PropertyKey.SCREEN_WIDTH));
        putIfNotNull(json, "device_screen_height", this.deviceInfo.getIntProperty(PropertyKey.SCREEN_HEIGHT));
        if (this.settings.isFeatureEnabled("notify_device_id_tracking")) {
            putIfNotNull(json, "wifi", this.networkManager.getNetworkName());
        }
        putRequired(json, "device_type", this.deviceInfo.getStringProperty(PropertyKey.DEVICE_TYPE));
        putRequired(json, "notify_sdk_version", "0.2.10");
        putRequired(json, "device_model", this.deviceInfo.getStringProperty(PropertyKey.DEVICE_NAME));
        putRequired(json, "device_vendor", this.deviceInfo.getStringProperty(PropertyKey.DEVICE_VENDOR));
        putRequired(json, "timezone", this.deviceInfo.getStringProperty(PropertyKey.TIME_ZONE));
        putRequired(json, "locale", AppUtils.localeToString(this.deviceInfo.getCurrentLocale()));
    }

    /**
     * Maps granted Android permissions to group names, where either permission of a pair is
     * enough. For example, granted CAMERA and ACCESS_FINE_LOCATION give ["camera","location"] in
     * this fixed order.
     */
    public final void putPermissions(@NonNull JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        if (AppUtils.hasPermission(this.context, "android.permission.READ_CALENDAR") || AppUtils.hasPermission(this.context, "android.permission.WRITE_CALENDAR")) {
            array.put("calendar");
        }
        if (AppUtils.hasPermission(this.context, "android.permission.CAMERA")) {
            array.put("camera");
        }
        if (AppUtils.hasPermission(this.context, "android.permission.READ_CONTACTS") || AppUtils.hasPermission(this.context, "android.permission.WRITE_CONTACTS")) {
            array.put("contacts");
        }
        if (AppUtils.hasPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") || AppUtils.hasPermission(this.context, "android.permission.ACCESS_FINE_LOCATION")) {
            array.put("location");
        }
        if (AppUtils.hasPermission(this.context, "android.permission.RECORD_AUDIO")) {
            array.put("microphone");
        }
        if (AppUtils.hasPermission(this.context, "android.permission.CALL_PHONE") || AppUtils.hasPermission(this.context, "android.permission.READ_PHONE_STATE")) {
            array.put("phone");
        }
        if (AppUtils.hasPermission(this.context, "android.permission.READ_SMS") || AppUtils.hasPermission(this.context, "android.permission.RECEIVE_SMS")) {
            array.put("sms");
        }
        if (AppUtils.hasPermission(this.context, "android.permission.READ_EXTERNAL_STORAGE") || AppUtils.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            array.put("storage");
        }
        // With no group granted the key is left out entirely instead of being sent as an empty
        // array.
        if (array.length() != 0) {
            putRequired(json, "has_permissions", array);
        }
    }

    // Huawei platforms report "hms", every other platform "gps"
    public final void putEnvironment(JSONObject json) throws JSONException {
        String name = this.platformManager.getName();
        int index = -1;
        // Any unmatched name leaves index at -1.
        switch (name) {
            case "huawei":
                index = 0;
                break;
            case "firebase":
                index = 1;
                break;
            case "unknown":
                index = 2;
                break;
        }
        String env;
        // For example, "firebase" sets index 1 and "unknown" sets index 2, and both give "gps".
        if (index != 0) {
            env = "gps";
        } else {
            env = "hms";
        }
        putRequired(json, "env", env);
    }

    /**
     * Takes a stored comma-separated list of group names in place of the live permission checks;
     * an absent or empty stored value falls back to putPermissions.
     */
    public final void putPermissionsFromValues(@NonNull JSONObject json, @NonNull StorageConfig storageConfig) throws JSONException {
        String value = storageConfig.getValue("has_permissions");
        if (TextUtils.isEmpty(value)) {
            putPermissions(json);
            return;
        }
        String[] split;
        if (value == null) {
            throw new IllegalArgumentException();
        } else if ((split = value.split(",")).length != 0) {
            JSONArray array = new JSONArray();
            for (String permission : split) {
                array.put(permission);
            }
            putRequired(json, "has_permissions", array);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The stored location is used only when latitude, longitude and accuracy are all non-empty;
     * otherwise the live last location is sent instead, so stored and live values are never mixed.
     */
    public final void putLocation(@NonNull JSONObject json, @NonNull StorageConfig storageConfig) throws JSONException {
        String latitude = storageConfig.getValue("latitude");
        String longitude = storageConfig.getValue("longitude");
        String accuracy = storageConfig.getValue("accuracy");
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(accuracy)) {
            putLastLocation(json);
            return;
        }
        // Stored coordinates go out as JSON strings, while putLastLocation sends numbers.
        putIfNotNull(json, "latitude", latitude);
        putIfNotNull(json, "longitude", longitude);
        putIfNotNull(json, "accuracy", accuracy);
    }

    public final void putLastLocation(@NonNull JSONObject json) throws JSONException {
        // With no last location known, none of the three keys is written.
        Location lastLocation = this.locationProvider.get().getLastLocation();
        if (lastLocation != null) {
            putIfNotNull(json, "latitude", Double.valueOf(lastLocation.getLatitude()));
            putIfNotNull(json, "longitude", Double.valueOf(lastLocation.getLongitude()));
            putIfNotNull(json, "accuracy", Float.valueOf(lastLocation.getAccuracy()));
        }
    }

    public final void putSimCardData(@NonNull JSONObject json, @NonNull NotifyApiSettings notifyApiSettings) throws JSONException {
        // Live SIM data is read only under the tracking feature flag, and only when the provider
        // returns non-empty data; each of the three fields is still skipped on its own when null.
        if (notifyApiSettings.isFeatureEnabled("notify_device_id_tracking")) {
            SimCardData simCardData = this.simCardProvider.get().getSimCardData();
            if (simCardData != null && !simCardData.isEmpty()) {
                putIfNotNull(json, "sim_operator_name", simCardData.getValueByField(SimCardData.SimCardField.SIM_OPERATOR_NAMES));
                putIfNotNull(json, "sim_country_code", simCardData.getValueByField(SimCardData.SimCardField.SIM_ISO_COUNTRY_CODES));
                putIfNotNull(json, "cellular_network_operator", simCardData.getValueByField(SimCardData.SimCardField.NETWORK_OPERATOR_NAMES));
            }
        }
    }

    /**
     * All three stored SIM values must be non-empty to be used. The stored path is not gated by
     * the feature flag, but the fallback to live data is.
     */
    public final void putSimCardValues(@NonNull JSONObject json, @NonNull StorageConfig storageConfig, @NonNull NotifyApiSettings notifyApiSettings) throws JSONException {
        String simOperatorName = storageConfig.getValue("sim_operator_name");
        String networkOperator = storageConfig.getValue("cellular_network_operator");
        String simCountryCode = storageConfig.getValue("sim_country_code");
        if (TextUtils.isEmpty(simOperatorName) || TextUtils.isEmpty(simCountryCode) || TextUtils.isEmpty(networkOperator)) {
            putSimCardData(json, notifyApiSettings);
            return;
        }
        putIfNotNull(json, "cellular_network_operator", networkOperator);
        putIfNotNull(json, "sim_operator_name", simOperatorName);
        putIfNotNull(json, "sim_country_code", simCountryCode);
    }

    /**
     * Writes the keys shared with other requests. Application identity needs either a name or both
     * an id and a secret: when the name is empty, application_id and secret become required,
     * otherwise the name is required and the other two are optional.
     */
    public static void putCommonParams(@NonNull JSONObject json, @NonNull InstanceInfo instanceInfo, @NonNull NotifyApiSettings notifyApiSettings, @NonNull AppResources appResources) throws JSONException {
        Pair userId = notifyApiSettings.getUserId();
        // Without a known user, "last_user_id" is still sent as an empty string and no login time
        // is added.
        if (userId != null) {
            putIfNotNull(json, "last_user_id", userId.first);
            putIfNotNull(json, "last_user_login_time", userId.second);
        } else {
            putIfNotNull(json, "last_user_id", "");
        }
        if (notifyApiSettings.isFeatureEnabled("notify_device_id_tracking")) {
            // The system id is required only when the tracking feature is on; then a null id
            // throws.
            putRequired(json, "system_id", instanceInfo.getStringProperty(PropertyKey.SYSTEM_ID));
        }
        // ensureLoaded() runs before every field read, so the AppResources fields are filled
        // before their values are checked or copied.
        appResources.ensureLoaded();
        if (TextUtils.isEmpty(appResources.applicationName)) {
            appResources.ensureLoaded();
            // An empty but non-null name is still written here as "application": "".
            putIfNotNull(json, "application", appResources.applicationName);
            appResources.ensureLoaded();
            putRequired(json, "application_id", appResources.applicationId);
            appResources.ensureLoaded();
            putRequired(json, "secret", appResources.applicationSecret);
        } else {
            appResources.ensureLoaded();
            putRequired(json, "application", appResources.applicationName);
            appResources.ensureLoaded();
            putIfNotNull(json, "application_id", appResources.applicationId);
            appResources.ensureLoaded();
            putIfNotNull(json, "secret", appResources.applicationSecret);
        }
        // os_version, application_version, language and platform are required in every case.
        putRequired(json, "os_version", instanceInfo.getStringProperty(PropertyKey.OS_VERSION));
        putRequired(json, "application_version", instanceInfo.getStringProperty(PropertyKey.APP_VERSION));
        putRequired(json, "language", instanceInfo.getCurrentLocale().getLanguage());
        putRequired(json, "platform", "android");
    }

    /**
     * Stored-value version of putCommonParams with the same keys and rules, each value first
     * looked up in storageConfig under its own key.
     */
    public static void putCommonParams(@NonNull JSONObject json, @NonNull InstanceInfo instanceInfo, @NonNull NotifyApiSettings notifyApiSettings, @NonNull AppResources appResources, @NonNull StorageConfig storageConfig) throws JSONException {
        Pair userId = notifyApiSettings.getUserId();
        if (userId != null) {
            putStoredIfNotNull(json, "last_user_id", userId.first, String.class, storageConfig);
            putStoredIfNotNull(json, "last_user_login_time", userId.second, Long.class, storageConfig);
        } else {
            putStoredIfNotNull(json, "last_user_id", "", String.class, storageConfig);
        }
        if (notifyApiSettings.isFeatureEnabled("notify_device_id_tracking")) {
            putStoredRequired(json, "system_id", instanceInfo.getStringProperty(PropertyKey.SYSTEM_ID), String.class, storageConfig);
        }
        appResources.ensureLoaded();
        // The branch is chosen from the collected application name, even when a stored
        // "application" value would replace it.
        if (TextUtils.isEmpty(appResources.applicationName)) {
            appResources.ensureLoaded();
            putStoredIfNotNull(json, "application", appResources.applicationName, String.class, storageConfig);
            appResources.ensureLoaded();
            putStoredRequired(json, "application_id", appResources.applicationId, String.class, storageConfig);
            appResources.ensureLoaded();
            putStoredRequired(json, "secret", appResources.applicationSecret, String.class, storageConfig);
        } else {
            appResources.ensureLoaded();
            putStoredRequired(json, "application", appResources.applicationName, String.class, storageConfig);
            appResources.ensureLoaded();
            putStoredIfNotNull(json, "application_id", appResources.applicationId, String.class, storageConfig);
            appResources.ensureLoaded();
            putStoredIfNotNull(json, "secret", appResources.applicationSecret, String.class, storageConfig);
        }
        putStoredRequired(json, "os_version", instanceInfo.getStringProperty(PropertyKey.OS_VERSION), String.class, storageConfig);
        putStoredRequired(json, "application_version", instanceInfo.getStringProperty(PropertyKey.APP_VERSION), String.class, storageConfig);
        putStoredRequired(json, "language", instanceInfo.getCurrentLocale().getLanguage(), String.class, storageConfig);
        putStoredRequired(json, "platform", "android", String.class, storageConfig);
    }
}
