/*
 * Base for parsed server answers. Subclasses decide what isOk means, and RequestBase.execute fills
 * in request after parsing.
 */
package ru.pelraro.notify.core.requests.response;

import androidx.annotation.Nullable;

import ru.pelraro.notify.core.requests.RequestBase;

/**
 * An answer to a request. request is the request that got it, set once the answer is parsed; it
 * is never serialized.
 */
public abstract class ResponseBase<T extends RequestBase> {
    @Nullable
    public transient T request;

    public abstract boolean isOk();
}
