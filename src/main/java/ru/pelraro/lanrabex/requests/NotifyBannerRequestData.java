/*
 * Payload for a banner fetch. It carries the signature fields of NotifySignatureRequestData under
 * a fixed id.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class NotifyBannerRequestData extends NotifySignatureRequestData {

    public NotifyBannerRequestData() {
        super(null, null, null, null);
    }

    public NotifyBannerRequestData(@NonNull String instanceSecret, @Nullable String lastUserId, @Nullable String applicationId, @Nullable List<RequestTimestamp> currentItems) {
        super(instanceSecret, lastUserId, applicationId, currentItems);
    }

    @Override
    public String getId() {
        // The id is constant, so every banner request has the same id whatever its field values.
        return "banner_fetch";
    }
}
