/*
 * Declares the settings contract behind the Notify API: server-time and TTL checks, event upload
 * limits, fetch and show timing for in-app and banner content, instance secret and user identity,
 * and named feature flags. Getters marked Nullable may report no value, while the ones marked
 * NonNull must always return one. The mark methods take no arguments and pair by topic with the
 * should and get methods of the same name. Since it extends Initializable, initialize is part of
 * the contract.
 */
package ru.pelraro.lanrabex.api;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.core.Initializable;

/**
 * Интерфейс настроек Notify API
 */

public interface NotifyApiSettings extends Initializable {
    /**
     * Проверяет допустимость ttl
     * @return принимаемость ttl
     */
    boolean validateServerTTL(final long serverTime, final long ttl);

    long convertToServerTimeStamp(final long serverTimestamp);

    @Nullable
    Long getUploadEventsTimeout();

    @Nullable
    Integer getMaxEventsPerUpload();

    @Nullable
    Long getEventsSplitInterval();

    @NonNull
    Integer getContentDownloadTimeout();

    boolean isSentInstallReferrerInfo();

    boolean shouldFetchInApp();

    boolean shouldFetchBanner();

    void markLastFetchInApp();

    void markLastFetchBanner();

    void markSentInstallReferrerInfo();

    void markLastShowInApp();

    @NonNull
    Long getLastShowInApp();

    @NonNull
    Long getInAppGlobalShowTimeout();

    @NonNull
    String getInstanceSecret();

    boolean needToSendInstanceSecret();

    /**
     * Accepts null, so a caller can set the user id to no value; getUserId below returns a Pair
     * whose String component is the id.
     */
    void setUserId(@Nullable String userId);

    @Nullable
    Pair<String, Long> getUserId();

    /**
     * Возвращает время последней активности пользователя
     * @return время последней активности пользователя
     */
    @Nullable
    Long getLastUserActiveTime();

    @Nullable
    Pair<String, Long> getInstallParams();

    @Nullable
    Long getLastSettingsUpdateServerTime();

    /**
     * Переключает отслеживание идентификатора устройства.
     * @param on значение флага
     */
    void allowDeviceIdTracking(final boolean on);

    boolean isFeatureEnabled(@NonNull String feature);

    @Override
    void initialize();
}
