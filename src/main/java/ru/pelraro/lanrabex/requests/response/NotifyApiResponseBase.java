/*
 * Holds the status block shared by notify API responses: a status, a finer detail status, a text
 * description and a server time. getStatus and getDetailStatus replace a missing value with
 * UNKNOWN and write it back into the field, so after either call that field is non-null. isOk
 * reads the raw status field instead. A missing status, UNKNOWN and every status other than OK
 * therefore count as failure. Subclasses such as the user-properties response override it.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.annotation.MemberLabel;
import ru.pelraro.lanrabex.requests.NotifyApiRequest;
import ru.pelraro.notify.core.requests.response.ResponseBase;

/** @noinspection ALL */
public abstract class NotifyApiResponseBase<T extends NotifyApiRequest> extends ResponseBase<T> {
    @NonNull
    public Status getStatus() {
        // Because UNKNOWN is written back, toString and isOk also see UNKNOWN after this call, not
        // null.
        if (this.status == null) {
            this.status = Status.UNKNOWN;
        }
        return this.status;
    }

    @NonNull
    public DetailStatus getDetailStatus() {
        if (this.detail_status == null) {
            this.detail_status = DetailStatus.UNKNOWN;
        }
        return this.detail_status;
    }

    /**
     * This compares the field directly, so it gives the same answer whether or not getStatus has
     * filled in UNKNOWN; both null and UNKNOWN give false.
     */
    @Override
    public boolean isOk() {
        return status == Status.OK;
    }

    @Nullable
    public Status status;
    @Nullable
    public String description;
    @Nullable
    public DetailStatus detail_status;
    @Nullable
    public Long server_time;

    @NonNull
    @Override
    public String toString() {
        return "NotifyApiResponseBase{" +
                "status=" + status +
                ", description='" + description + '\'' +
                ", detail_status='" + detail_status + '\'' +
                ", server_time='" + server_time + '\'' +
                '}';
    }

    /**
     * Each constant except UNKNOWN carries a MemberLabel with its exact name. UNKNOWN is the
     * fallback that getDetailStatus stores for a missing value.
     */
    public enum DetailStatus {
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("INCORRECT_SIGNATURE")
        INCORRECT_SIGNATURE,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("UNDEFINED_PLATFORM")
        UNDEFINED_PLATFORM,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("UNDEFINED_APPLICATION")
        UNDEFINED_APPLICATION,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("REQUEST_ERROR")
        REQUEST_ERROR,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("NOT_ALLOWED_IP")
        NOT_ALLOWED_IP,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("NOT_ENOUGH_DATA")
        NOT_ENOUGH_DATA,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("UNDEFINED_MESSAGE_ID")
        UNDEFINED_MESSAGE_ID,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("UNSUPPORTED_CAMPAIGN_MESSAGE")
        UNSUPPORTED_CAMPAIGN_MESSAGE,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("CAMPAIGN_MESSAGE_IS_NOT_LAUNCHED")
        CAMPAIGN_MESSAGE_IS_NOT_LAUNCHED,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("NO_VALUE_FOR_PATTERN")
        NO_VALUE_FOR_PATTERN,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("UNDEFINED_INSTANCE_ID")
        UNDEFINED_INSTANCE_ID,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("NO_PUSH_TOKEN")
        NO_PUSH_TOKEN,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("UNDEFINED_EMAIL")
        UNDEFINED_EMAIL,
        @MemberLabel("UNDEFINED_PHONE")
        UNDEFINED_PHONE,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        @MemberLabel("INVALID_TMPL_DATA")
        INVALID_TMPL_DATA,
        @SuppressWarnings({ "SpellCheckingInspection", "unused" })
        UNKNOWN;
    }

    /**
     * ACCEPTED is labelled "Accepted" in mixed case, unlike the upper-case labels of the others.
     * UNKNOWN has no label and is the fallback that getStatus stores for a missing value.
     */
    public enum Status {
        @MemberLabel("OK")
        OK,
        @MemberLabel("ERROR")
        ERROR,
        @MemberLabel("RATELIMIT")
        RATELIMIT,
        @MemberLabel("NOT_ENOUGH_DATA")
        NOT_ENOUGH_DATA,
        @MemberLabel("Accepted")
        ACCEPTED,
    	UNKNOWN,
    }

}
