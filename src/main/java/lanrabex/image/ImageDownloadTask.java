/*
 * Loads the Bitmap for one URL and hands it to the registered ReadyListener callbacks. It tries an
 * in-memory LruCache first, then a stream from ResourceCache, and finally sends a content request
 * over the network. download must run on the dispatcher thread. When it sends a request it returns
 * null, and the result arrives later through onServerAction, which matches responses and failures
 * to this task by URL. Each finished attempt ends in notifyListeners, which clears the loading
 * flag. Every bitmap that is decoded is stored in the cache under the URL.
 */
package lanrabex.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import dagger.Lazy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.cache.ResourceCache;
import lanrabex.core.HandlerProvider;
import lanrabex.request.RequestFactory;
import lanrabex.session.Logger;
import ru.pelraro.lanrabex.requests.ContentApiRequest;
import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestExecutor;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public class ImageDownloadTask {

    @NonNull
    public final String url;
    public final List<ReadyListener> listeners = new ArrayList<>();

    public final LruCache<String, Bitmap> bitmapCache;
    public final Lazy<ResourceCache> streamProvider;
    /**
     * Set from the start of download until notifyListeners runs; while it is set, further download
     * calls return null and notify nobody.
     */
    public boolean loading;

    public ImageDownloadTask(@NonNull String url, @NonNull LruCache<String, Bitmap> bitmapCache, @NonNull Lazy<ResourceCache> streamProvider) {
        this.url = url;
        this.bitmapCache = bitmapCache;
        this.streamProvider = streamProvider;
    }

    @Nullable
    public Bitmap download(RequestFactory requestFactory, RequestExecutor requestExecutor, HandlerProvider handlerProvider) throws UnsupportedEncodingException, NoSuchAlgorithmException, MalformedURLException, IllegalArgumentException {
        if (!handlerProvider.getDispatcher().isOnLooperThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        if (loading) {
            // A caller arriving during a pending load gets null and receives the result only
            // through listeners.
            return null;
        }
        loading = true;

        if (TextUtils.isEmpty(url)) {
            // Notifying with null clears loading and reports the failure to listeners before the
            // exception propagates.
            decodeResponse(null);
            throw new IllegalArgumentException("Content url empty");
        }

        Bitmap bitmap = bitmapCache.get(url);
        if (bitmap != null) {
            // On a cache hit the listeners are notified synchronously and the same bitmap is also
            // returned.
            notifyListeners(bitmap);
            return bitmap;
        }

        InputStream stream = streamProvider.get().get(url);
        if (stream != null) {
            try {
                bitmap = decodeStream(stream);
                notifyListeners(bitmap);
                return bitmap;
            } catch (IOException e) {
                Logger.logErrorFormat("NotifyImageDownloadTask", e, "Failed convert stream to bitmap for %s", url);
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Not cached or the cached copy is unreadable: download it from the server.
        requestExecutor.execute(requestFactory.contentApiRequest(url, "NotifyImageDownloadTask"));
        // Here null means the load is pending, not that it failed.
        return null;
    }

    /**
     * Returns true only when the message concerns a content request for this task's URL and has
     * been handled; any other message returns false.
     */
    public boolean onServerAction(@NonNull MessageType messageType, @NonNull Message msg) {
        switch (messageType) {
            case SERVER_ACTION_RESULT: {
                ResponseBase response = MessageHelper.getArg(msg);
                if (!(response instanceof ContentApiResponse)) {
                    break;
                }

                ContentApiResponse r = (ContentApiResponse) response;
                if (!((ContentApiRequest) r.request).requestData.data.equals(url)) {
                    break;
                }

                Logger.logVerboseFormat("NotifyImageDownloadTask", "Success download %s", url);
                decodeResponse(r);
                return true;
            }
            // Removal and failure both go through handleFailure, which notifies listeners with
            // null when the request matches this URL.
            case SERVER_ACTION_REMOVED: {
                RequestBase request = MessageHelper.getArg(msg);
                return handleFailure(request);
            }
            case SERVER_ACTION_FAILURE: {
                RequestBase request = MessageHelper.getArg(msg, 0);
                return handleFailure(request);
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Exact class comparison keeps subclasses unequal; together with hashCode on url, two
        // tasks for the same URL are equal.
        if (object == null || ImageDownloadTask.class != object.getClass()) return false;
        ImageDownloadTask that = (ImageDownloadTask) object;
        return this.url.equals(that.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    public final boolean handleFailure(@NonNull RequestBase r) {
        if (!(r instanceof ContentApiRequest)) {
            return false;
        }
        ContentApiRequest request = (ContentApiRequest) r;
        if (!request.requestData.data.equals(url)) {
            return false;
        }
        Logger.logVerboseFormat("NotifyImageDownloadTask", "Failed download %s", url);
        decodeResponse(null);
        return true;
    }

    /**
     * Callers pass null on failure paths, such as an empty URL or a removed or failed request;
     * listeners then receive null.
     */
    public final void decodeResponse(@Nullable ContentApiResponse response) {
        if (response == null) {
            notifyListeners(null);
            return;
        }

        InputStream stream = response.content;
        if (stream == null) {
            Logger.logVerboseFormat("NotifyImageDownloadTask", "Not found stream for resource: %s", url);
            notifyListeners(null);
            return;
        }
        Bitmap bitmap;
        try {
            bitmap = decodeStream(stream);
        } catch (IOException e) {
            Logger.logErrorFormat("NotifyImageDownloadTask", e, "Error when decode bitmap from stream. For url: %s", url);
            notifyListeners(null);
            return;
        } finally {
            // The response stream is closed on success and on failure alike; an error while
            // closing is only printed.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        notifyListeners(bitmap);
    }

    public final void notifyListeners(@Nullable Bitmap bitmap) {
        loading = false;
        // Listeners stay registered after being notified, so they also receive every later result.
        for (ReadyListener callbackListener : listeners) {
            callbackListener.onReady(bitmap);
        }
    }

    @NonNull
    public final Bitmap decodeStream(@NonNull InputStream stream) throws IOException {
        Logger.logVerboseFormat("NotifyImageDownloadTask", "Decode from stream: %s for url: %s", stream, url);
        final InputStream given = stream;
        // An already consumed stream is rewound, or reopened if it comes from a file.
        if (stream.available() == 0) {
            // A stream that is neither markable nor a FileInputStream is decoded as it is, even
            // when available() reports 0.
            if (stream.markSupported()) {
                stream.reset();
            } else if (stream instanceof FileInputStream) {
                stream.close();
                stream = streamProvider.get().get(url);
            }
        }
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        // The caller closes only the stream it gave; a reopened one is closed here.
        if (stream != given) {
            stream.close();
        }
        // BitmapFactory returns null for data it cannot decode; this becomes an IOException so
        // callers log it and notify null.
        if (bitmap == null) {
            throw new IOException("Can't decode an image from url: " + url);
        }
        this.bitmapCache.put(this.url, bitmap);
        // Size is logged in KiB with integer division; for example, a 100x100 ARGB_8888 bitmap of
        // 40000 bytes is logged as 39.
        Logger.logVerboseFormat("NotifyImageDownloadTask", "Put bitmap to bitmapCache url %s with size %s", url, bitmap.getByteCount()/1024);
        return bitmap;
    }

}
