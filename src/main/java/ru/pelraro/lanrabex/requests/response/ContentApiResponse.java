/*
 * Wraps the body stream of a ContentApiRequest response, and counts the response as OK whenever a
 * stream is present, whatever it holds.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import java.io.InputStream;

import ru.pelraro.lanrabex.requests.ContentApiRequest;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public class ContentApiResponse extends ResponseBase<ContentApiRequest> {
    @Nullable
    public InputStream content;

    @Override
    public boolean isOk() {
        return this.content != null;
    }
}
