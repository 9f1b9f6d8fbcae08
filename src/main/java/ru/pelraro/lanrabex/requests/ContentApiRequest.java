/*
 * Downloads content at a URL and returns it as a stream, reading the connection's raw bytes
 * instead of parsing JSON. readAnswer copies the body into a resource-cache editor when it gets
 * one, or into memory when it does not. The response then reads from the committed cache entry or
 * from the in-memory bytes.
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lanrabex.cache.ResourceCache;
import lanrabex.network.Tag;

import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.json.JsonHelper;

/**
 * Downloads the content at a URL (the data of its request data; the tag names the service that
 * asked). The bytes are stored in the resource cache under the URL and the response reads them
 * from there.
 */
public class ContentApiRequest extends ConstantDataRequest<ContentApiResponse> {
    public final Lazy<ResourceCache> resourceCache;

    public ContentApiRequest(@NonNull Context context, @NonNull NetworkManager networkManager, @NonNull CoreState coreState,
                             @NonNull Lazy<ResourceCache> resourceCache, @NonNull String url, @NonNull String service) {
        // The URL becomes the request data's data field, which readAnswer later uses as the cache
        // key.
        super(context, networkManager, coreState, new ConstantRequestData(url, service));
        this.resourceCache = resourceCache;
    }

    /**
     * Rebuilds a request from a tag whose value holds the request data as JSON.
     */
    public ContentApiRequest(@NonNull Context context, @NonNull NetworkManager networkManager, @NonNull CoreState coreState,
                             @NonNull Lazy<ResourceCache> resourceCache, @NonNull Tag tag) {
        // The rebuilt request has the same URL and service as the one whose data was written into
        // the tag.
        super(context, networkManager, coreState, JsonHelper.fromJson(tag.value, ConstantRequestData.class));
        this.resourceCache = resourceCache;
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        // The name under which this request appears in statistics.
        return "content";
    }

    /**
     * Content is never JSON: readAnswer takes the bytes instead.
     */
    @Override
    public ContentApiResponse parseJsonAnswer(String answer) {
        throw new UnsupportedOperationException("Content is read as bytes");
    }

    /**
     * Without a cache editor (no disk cache, or the URL is being written already) the bytes are
     * kept in memory.
     */
    @NonNull
    @Override
    public ContentApiResponse readAnswer(@NonNull HttpConnection connection) throws IOException, ClientException {
        final ContentApiResponse response = new ContentApiResponse();
        // The cache entry is keyed by the URL held in requestData.data.
        final ResourceCache.Editor editor = resourceCache.get().put(requestData.data);
        // Either way, the copy loop below writes into the same OutputStream type.
        final OutputStream target = editor == null ? new ByteArrayOutputStream() : editor.getStream();
        final InputStream stream = connection.getInputStream();
        try {
            // Copies in 8 KB chunks until read returns -1; a 20000-byte body, for example, gives
            // writes of 8192, 8192 and 3616 bytes.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
        } catch (IOException error) {
            // On a read or write failure the editor is aborted and the error rethrown, so commit
            // never runs and no response is returned.
            if (editor != null) {
                editor.abort();
            }
            throw error;
        } finally {
            // The connection's stream is closed whether or not the copy succeeded.
            stream.close();
        }
        // The cast holds because target is a ByteArrayOutputStream exactly when editor is null;
        // otherwise commit supplies the stream the response reads.
        response.content = editor == null
                ? new ByteArrayInputStream(((ByteArrayOutputStream) target).toByteArray())
                : editor.commit();
        return response;
    }
}
