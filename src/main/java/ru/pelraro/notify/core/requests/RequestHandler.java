/*
 * Converts between live requests and ActionDescriptors. RequestManager calls createDescriptor when
 * a request is queued and createRequest when it restores saved ones at startup.
 */
package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;

import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Saves a request as an ActionDescriptor and builds it again from one.
 */
public interface RequestHandler {

    RequestBase<?> createRequest(@NonNull ActionDescriptor descriptor)
            throws MalformedURLException, JsonParseException;

    ActionDescriptor createDescriptor(@NonNull RequestBase<?> request) throws JsonParseException;
}
