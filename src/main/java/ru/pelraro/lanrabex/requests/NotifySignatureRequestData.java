/*
 * Shared base for fetch payloads that carry an instance secret, the last user, an application id
 * and a list of RequestTimestamp items. Subclasses supply getId.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.network.Identifiable;
import ru.pelraro.notify.core.utils.Gsonable;

public abstract class NotifySignatureRequestData implements Gsonable, Identifiable {

    public final String lastUserId;
    public final String applicationId;
    public final String instanceSecret;
    public final List<RequestTimestamp> currentItems;

    /**
     * Every argument may be null here, although subclasses declare instanceSecret non-null. The
     * list reference is stored without copying.
     */
    public NotifySignatureRequestData(@Nullable String instanceSecret, @Nullable String lastUserId, @Nullable String applicationId, @Nullable List<RequestTimestamp> currentItems) {
        this.lastUserId = lastUserId;
        this.applicationId = applicationId;
        this.instanceSecret = instanceSecret;
        this.currentItems = currentItems;
    }

    /**
     * Delegates to the main constructor with all four values null.
     */
    private NotifySignatureRequestData() {
        this(null, null, null, null);
    }

}
