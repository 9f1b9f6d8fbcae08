/*
 * Payload for an in-app fetch. It carries the signature fields of NotifySignatureRequestData under
 * a fixed id.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class NotifyInAppRequestData extends NotifySignatureRequestData {

    public NotifyInAppRequestData() {
        super(null, null, null, null);
    }

    public NotifyInAppRequestData(@NonNull String instanceSecret, @Nullable String lastUserId, @Nullable String applicationId, @Nullable List<RequestTimestamp> currentItems) {
        super(instanceSecret, lastUserId, applicationId, currentItems);
    }

    @Override
    public String getId() {
        // The id is constant, so every in-app request has the same id whatever its field values.
        return "inapp_fetch";
    }
}
