/*
 * Loads images through one ImageDownloadTask per URL, so repeated requests for the same URL share
 * a task. Tasks live in downloadsByUrl from createDownload until their cleanup listener runs.
 * Server responses arriving on the event bus are routed to the task by request URL. The bitmap
 * memory cache is static and shared, created lazily and cleared on low memory. Batches group tasks
 * under a random uuid, and BatchListener posts one completion message per batch. All public entry
 * points expect the dispatcher looper thread; downloadImage moves itself there, while the others
 * throw.
 */
package lanrabex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import dagger.Lazy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestExecutor;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public class NotifyImageLoader implements ImageLoader, lanrabex.bus.MessageHandler {
    /**
     * One entry per URL: filled by createDownload, emptied by DownloadCleanupListener, and read by
     * handleMessage to route responses.
     */
    public final Map<String, ImageDownloadTask> downloadsByUrl = new HashMap<>();
    /**
     * Batch uuid mapped to the tasks not yet finished. BatchListener removes tasks one by one, or
     * the whole entry on failure.
     */
    public final Map<String, List<ImageDownloadTask>> batchesByUuid = new HashMap<>();
    public final Lazy<lanrabex.component.EventManager> analyticsLazy;
    public final Lazy<RequestExecutor> requestManagerLazy;
    public final lanrabex.request.RequestFactory requestFactory;
    public final lanrabex.bus.MessageDispatcher eventBus;
    public final Lazy<lanrabex.cache.ResourceCache> cacheLazy;
    public final lanrabex.core.HandlerProvider dispatcher;
    public final Context context;
    @Nullable
    public static LruCache<String, Bitmap> memoryCache;

    @Inject
    public NotifyImageLoader(@NonNull Lazy<RequestExecutor> requestManagerLazy,
                             @NonNull lanrabex.request.RequestFactory requestFactory,
                             @NonNull lanrabex.bus.MessageDispatcher eventBus,
                             @NonNull Lazy<lanrabex.cache.ResourceCache> cacheLazy,
                             @NonNull lanrabex.core.HandlerProvider dispatcher,
                             @NonNull Context context,
                             @NonNull Lazy<lanrabex.component.EventManager> analyticsLazy) {
        this.requestManagerLazy = requestManagerLazy;
        this.requestFactory = requestFactory;
        this.eventBus = eventBus;
        this.cacheLazy = cacheLazy;
        this.dispatcher = dispatcher;
        this.context = context;
        this.analyticsLazy = analyticsLazy;
    }

    @Override
    public void initialize() {
        // The three server message types carry download results back, and APP_ON_LOW_MEMORY clears
        // the bitmap cache.
        eventBus.register(Arrays.asList(lanrabex.bus.MessageType.SERVER_ACTION_FAILURE,
                lanrabex.bus.MessageType.SERVER_ACTION_REMOVED,
                lanrabex.bus.MessageType.SERVER_ACTION_RESULT,
                lanrabex.bus.MessageType.APP_ON_LOW_MEMORY), this);
        final File cacheDir = context.getCacheDir();
        final long free = cacheDir.getFreeSpace();
        final long total = cacheDir.getTotalSpace();
        // The multiplication comes first so integer division keeps precision. For example, free 5
        // and total 64 give 500/64 = 7, which is at most 10 and raises OnLowStorage; 5/64 alone
        // would give 0.
        final long percent = 100 * free / total;
        Logger.logVerboseFormat("NotifyDownloadManagerImpl", "Storage %s/%s=%s", free, total, percent);
        if (percent <= 10) {
            Logger.logErrorFormatted("NotifyDownloadManagerImpl", "Low memory!");
            analyticsLazy.get().collectEvent("OnLowStorage", String.format(Locale.US, "%s", percent), null, null, 5);
            eventBus.post(lanrabex.bus.MessageHelper.createMessage(lanrabex.bus.MessageType.APP_ON_LOW_STORAGE, null));
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        Logger.logVerboseFormat("NotifyDownloadManagerImpl", "handle message %s", msg);
        final lanrabex.bus.MessageType type = lanrabex.bus.MessageHelper.getType(msg,
                "NotifyDownloadManagerImpl", lanrabex.bus.MessageHelper.MessageMode.NORMAL);
        // Each server message type keeps the request in a different place: argument 0 for failure,
        // the whole argument for removal, and the response's request for a result.
        RequestBase originalRequest = null;
        switch (type) {
            case SERVER_ACTION_FAILURE: {
                originalRequest = lanrabex.bus.MessageHelper.getArg(msg, 0);
                break;
            }
            case SERVER_ACTION_REMOVED: {
                originalRequest = lanrabex.bus.MessageHelper.getArg(msg);
                break;
            }
            case SERVER_ACTION_RESULT: {
                originalRequest = ((ResponseBase) lanrabex.bus.MessageHelper.getArg(msg)).request;
                break;
            }
            // originalRequest stays null here, so after eviction the message is reported as not
            // handled.
            case APP_ON_LOW_MEMORY: {
                if (memoryCache != null) {
                    memoryCache.evictAll();
                }
                break;
            }
        }
        // Types not listed above also arrive here with a null request.
        if (originalRequest == null || TextUtils.isEmpty(originalRequest.getUrl())) {
            return false;
        }
        final ImageDownloadTask download = downloadsByUrl.get(originalRequest.getUrl());
        if (download == null) {
            return false;
        }
        // The task interprets the message itself, and its answer becomes the handled flag.
        return download.onServerAction(type, msg);
    }

    @Override
    public void downloadImage(@NonNull final String fullUrl, @NonNull final ReadyListener listener, @Nullable final String consumer) {
        // Calls from other threads are reposted to the dispatcher handler and re-enter this method
        // there.
        if (!dispatcher.getDispatcher().isOnLooperThread()) {
            ((Handler) dispatcher.getDispatcher()).post(new Runnable() {
                @Override
                public void run() {
                    downloadImage(fullUrl, listener, consumer);
                }
            });
            return;
        }
        ImageDownloadTask task = downloadsByUrl.get(fullUrl);

        if (task == null) {
            if (consumer == null) {
                listener.toString();
            }
            task = createDownload(fullUrl);
        }
        // The listener is added before download is called, so a result produced during that call
        // can still reach it.
        task.listeners.add(listener);
        try {
            task.download(requestFactory, requestManagerLazy.get(), dispatcher);
        } catch (Exception e) {
            // Failures are only reported; this method does not notify the listener itself.
            ExceptionReporter.reportSilentFormat("NotifyDownloadManagerImpl", e, "Failed init download %s for %s", fullUrl, consumer);
        }
    }

    @Override
    public Bitmap getCachedBitmap(@Nullable final String url, @Nullable final String consumer) {
        if (!dispatcher.getDispatcher().isOnLooperThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }
        if (url == null) {
            return null;
        }
        // The cache may not exist yet, because it is created with the first download.
        Bitmap cache = memoryCache != null ? memoryCache.get(url) : null;
        if (cache != null) {
            return cache;
        }
        Logger.logErrorFormatted("NotifyDownloadManagerImpl", "Not found bitmap in cache in %s. All current urls for download: %s",
                url, Arrays.toString(downloadsByUrl.keySet().toArray()));

        ImageDownloadTask task = downloadsByUrl.get(url);

        // A miss starts a download, or reuses the running one, and returns whatever download
        // yields right away, which may be null.
        if (task == null) {
            task = createDownload(url);
        }
        Bitmap bitmap;
        try {
            bitmap = task.download(requestFactory, requestManagerLazy.get(), dispatcher);
        } catch (Exception e) {
            ExceptionReporter.reportSilentFormat("NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, consumer);
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    @Nullable
    public String downloadBatch(@NonNull List<String> urls) {
        if (!dispatcher.getDispatcher().isOnLooperThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        // Null or empty input creates no batch and returns null.
        if (urls == null || urls.isEmpty()) {
            Logger.logVerboseFormat("NotifyDownloadManagerImpl", "Urls is empty");
            return null;
        }

        String uuid = UUID.randomUUID().toString();
        // Regenerates until the uuid is not already a batch key.
        while (batchesByUuid.containsKey(uuid)) {
            uuid = UUID.randomUUID().toString();
            Logger.logVerboseFormat("NotifyDownloadManagerImpl", "Found duplicate uuid %s, generate new: %s", uuid);
        }

        Logger.logVerboseFormat("NotifyDownloadManagerImpl", "Start downloading task %s for urls %s", uuid, Arrays.toString(urls.toArray()));

        // Stays true only while every non-empty URL returns a bitmap at once.
        boolean finished = true;

        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                Logger.logVerboseFormat("NotifyDownloadManagerImpl", "Url for %s empty", uuid);
                continue;
            }

            ImageDownloadTask task = downloadsByUrl.get(url);

            if (task == null) {
                task = createDownload(url);
            }

            // The batch list is created on the first non-empty URL. If every URL is empty, nothing
            // is registered and null is returned.
            List<ImageDownloadTask> tasks = this.batchesByUuid.get(uuid);

            if (tasks == null) {
                tasks = new ArrayList<>(4);
                this.batchesByUuid.put(uuid, tasks);
            }

            tasks.add(task);

            // One BatchListener per task lets each finished task remove itself from this batch.
            task.listeners.add(new BatchListener(this, uuid, task));

            Bitmap bitmap;
            try {
                bitmap = task.download(requestFactory, requestManagerLazy.get(), dispatcher);
            } catch (Exception e) {
                ExceptionReporter.reportSilentFormat("NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, uuid);
                finished = false;
                continue;
            }

            // For example, with URLs a and b, if a returns a bitmap and b returns null, finished
            // becomes false and the uuid is returned for tracking.
            finished &= bitmap != null;
        }

        // null, если все изображения уже доступны
        return finished ? null : uuid;
    }

    @Nullable
    public final ImageDownloadTask createDownload(@NonNull final String fullUrl) {
        if (memoryCache == null) {
            memoryCache = new BitmapCache(NotifyImageLoader.this, 5 * 1024 * 1024);
        }
        ImageDownloadTask task = new ImageDownloadTask(fullUrl, memoryCache, cacheLazy);
        downloadsByUrl.put(fullUrl, task);
        task.listeners.add(new DownloadCleanupListener(this, fullUrl));
        return task;
    }
}
