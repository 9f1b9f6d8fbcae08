/*
 * Carries the NotifyGcmMessage list for a NotifyInAppUpdateRequest response, alongside the status
 * fields from NotifyApiResponseBase.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.requests.NotifyInAppUpdateRequest;

public class NotifyInAppResponse extends NotifyApiResponseBase<NotifyInAppUpdateRequest> {
    @Nullable
    public List<NotifyGcmMessage> inapp_messages;
}
