/*
 * Carries the NotifyGcmMessage list for a NotifyBannerUpdateRequest response, alongside the status
 * fields from NotifyApiResponseBase.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.requests.NotifyBannerUpdateRequest;

public class NotifyBannerResponse extends NotifyApiResponseBase<NotifyBannerUpdateRequest> {
    @Nullable
    public List<NotifyGcmMessage> banner_messages;
}
