/*
 * Reads instance settings from a nested config object that comes with an InstanceRequest response,
 * on top of the status fields from NotifyApiResponseBase. Each getter returns null when config is
 * absent or its own field is missing, so callers can tell an unsent setting from a sent one.
 * Number settings pass through unchanged. Integer switches become Booleans in which only 1 means
 * true. The three in-app timeout getters use an if block but give the same result as the one-line
 * ternaries.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.notify.core.utils.Gsonable;

public class InstanceApiResponse extends NotifyApiResponseBase<InstanceRequest> {

    @Nullable
    public Long getUpdateTimeout() {
        // The value passes through as it was sent, with no unit conversion or range check.
        return this.config != null ? this.config.update_timeout : null;
    }

    @WorkerThread
    @Nullable
    public Integer getGcmDelayAfterSignout() {
        return this.config != null ? this.config.gcm_delay_after_signout : null;
    }

    @Nullable
    public Integer getRefreshPushTokenTimeout() {
        return this.config != null ? this.config.refresh_push_token_timeout : null;
    }

    @Nullable
    public Long getUploadEventsTimeout() {
        return this.config != null ? this.config.upload_events_timeout : null;
    }

    @Nullable
    public Integer getMaxEventsPerUpload() {
        return this.config != null ? this.config.max_events_per_upload : null;
    }

    @Nullable
    public Long getEventsSplitInterval() {
        return this.config != null ? this.config.events_split_interval : null;
    }

    @Nullable
    public Integer getNotifyContentTimeout() {
        return this.config != null ? this.config.notify_content_timeout : null;
    }

    /**
     * Only exactly 1 gives true, so 0, 2 or -1 all give false, and a missing field gives null
     * rather than false. Every Boolean getter below follows the same rule.
     */
    @Nullable
    public Boolean getUploadEvents() {
        return this.config != null && this.config.upload_events != null
                ? (this.config.upload_events == 1) : null;
    }

    @Nullable
    public Boolean getSavePermanentEvents() {
        return this.config != null && this.config.save_permanent_events != null
                ? (this.config.save_permanent_events == 1) : null;
    }

    @Nullable
    public Boolean getUseAggregation() {
        return this.config != null && this.config.use_aggregation != null
                ? (this.config.use_aggregation == 1) : null;
    }

    @Nullable
    public Boolean getUseKeepActivity() {
        return this.config != null && this.config.use_keep_activity != null
                ? (this.config.use_keep_activity == 1) : null;
    }

    @Nullable
    public Boolean getUseKeepToast() {
        return this.config != null && this.config.use_keep_toast != null
                ? (this.config.use_keep_toast == 1) : null;
    }

    @Nullable
    public Boolean getUseRestoreContent() {
        return this.config != null && this.config.use_restore_content != null
                ? (this.config.use_restore_content == 1) : null;
    }

    @Nullable
    public Boolean getUseInapp() {
        return this.config != null && this.config.use_inapp != null
                ? (this.config.use_inapp == 1) : null;
    }

    @Nullable
    public Boolean getUseBanner() {
        return this.config != null && this.config.use_banner != null
                ? (this.config.use_banner == 1) : null;
    }

    @Nullable
    public Boolean getRestrictBackgroundOptimization() {
        return this.config != null && this.config.restrict_background_optimization != null
                ? (this.config.restrict_background_optimization == 1) : null;
    }

    /**
     * This is the same null-propagating lookup as the getters above, written as an if block. A
     * missing config or field leaves result null.
     */
    @Nullable
    public Long getInappGlobalShowTimeout() {
        Long result = null;
        if (this.config != null && this.config.inapp_global_show_timeout != null) {
            result = this.config.inapp_global_show_timeout;
        }
        return result;
    }

    @Nullable
    public Long getInappFetchTimeout() {
        Long result = null;
        if (this.config != null && this.config.inapp_fetch_timeout != null) {
            result = this.config.inapp_fetch_timeout;
        }
        return result;
    }

    @Nullable
    public Long getInappForceFetchTimeout() {
        Long result = null;
        if (this.config != null && this.config.inapp_force_fetch_timeout != null) {
            result = this.config.inapp_force_fetch_timeout;
        }
        return result;
    }

    /**
     * This stays null when the response carried no config, and every getter checks it before
     * reading a field.
     */
    @Nullable
    public Config config;

    /**
     * Raw settings as received. The yes/no switches are stored as Integers, and only the getters
     * above turn them into true or false. Every field is a nullable boxed type, so an absent
     * setting stays null instead of defaulting to zero.
     */
    @SuppressWarnings({ "UnusedDeclaration" })
    public static final class Config implements Gsonable {
        @Nullable public Long update_timeout;

        @Nullable public Integer gcm_delay_after_signout;
        @Nullable public Integer refresh_push_token_timeout;

        @Nullable public Long upload_events_timeout;
        @Nullable public Integer max_events_per_upload;
        @Nullable public Long events_split_interval;

        @Nullable public Integer notify_content_timeout;

        @Nullable public Integer upload_events;
        @Nullable public Integer save_permanent_events;

        @Nullable public Integer use_aggregation;

        @Nullable public Integer use_keep_activity;
        @Nullable public Integer use_keep_toast;
        @Nullable public Integer use_restore_content;

        @Nullable public Integer use_inapp;
        @Nullable public Integer use_banner;
        @Nullable public Integer restrict_background_optimization;

        @Nullable public Long inapp_global_show_timeout;
        @Nullable public Long inapp_fetch_timeout;
        @Nullable public Long inapp_force_fetch_timeout;

        // The private constructor stops other classes from creating a Config with new.
        private Config() { }
    }

}
