/*
 * Implements RequestExecutor. execute records a request under its id, persists every descriptor,
 * and then either submits the request to the background worker or parks it until
 * NETWORK_STATE_CHANGED arrives. The three maps are shared between caller threads and the worker
 * and are only touched under the instance lock; every change rewrites the whole saved set. A later
 * request with the same id replaces the earlier one, and finish removes an entry only while it
 * still holds that exact request. initialize rebuilds the saved descriptors through RequestHandler
 * and executes them again.
 */
package ru.pelraro.notify.core.requests;

import android.os.Message;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.core.HandlerProvider;
import lanrabex.device.DeviceLock;
import lanrabex.device.StorageConfig;
import lanrabex.network.Tag;
import lanrabex.session.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Sends requests on the background worker, one task each, holding the device lock meanwhile. The
 * answer reaches the bus as SERVER_ACTION_RESULT (the response), an exception as
 * SERVER_ACTION_FAILURE (the request, the exception). Without a network a request waits for
 * NETWORK_STATE_CHANGED. Unfinished requests are saved as ActionDescriptors and sent again after a
 * restart.
 */
public class RequestManager implements RequestExecutor, MessageHandler {
    /**
     * Storage key of the JSON object that holds the descriptor of every unfinished request.
     */
    public static final String PENDING_REQUESTS = "notify_pending_requests";

    public final HandlerProvider handlerProvider;
    public final NetworkManager networkManager;
    public final StorageConfig storage;
    public final MessageDispatcher messageBus;
    public final DeviceLock deviceLock;
    /**
     * Dagger Lazy, so the RequestHandler is created on first use in execute or initialize rather
     * than together with this manager.
     */
    public final Lazy<RequestHandler> requestHandler;

    /**
     * The latest request under each id that has not finished, and what is saved for it.
     */
    public final Map<String, RequestBase> unfinished = new LinkedHashMap<>();
    /**
     * Kept in step with unfinished: it holds the same ids, and entries are added and removed
     * together.
     */
    public final Map<String, ActionDescriptor> descriptors = new LinkedHashMap<>();
    /**
     * Requests waiting for a network.
     */
    public final Map<String, RequestBase> waiting = new LinkedHashMap<>();

    public RequestManager(@NonNull HandlerProvider handlerProvider, @NonNull NetworkManager networkManager,
                          @NonNull StorageConfig storage, @NonNull MessageDispatcher messageBus,
                          @NonNull DeviceLock deviceLock, @NonNull Lazy<RequestHandler> requestHandler) {
        this.handlerProvider = handlerProvider;
        this.networkManager = networkManager;
        this.storage = storage;
        this.messageBus = messageBus;
        this.deviceLock = deviceLock;
        this.requestHandler = requestHandler;
    }

    @Override
    public void initialize() {
        // Registered before the saved requests are replayed, because replaying them offline parks
        // them in waiting for this message.
        messageBus.register(Collections.singletonList(MessageType.NETWORK_STATE_CHANGED), this);
        final String saved = storage.getValue(PENDING_REQUESTS);
        // No key means there is nothing to restore.
        if (saved == null) {
            return;
        }
        // A request that cannot be rebuilt is dropped; the others are sent again.
        try {
            final JSONObject requests = new JSONObject(saved);
            final Iterator<String> ids = requests.keys();
            while (ids.hasNext()) {
                final JSONObject descriptor = requests.getJSONObject(ids.next());
                try {
                    // valueOf throws on an unknown type name and getString on a missing field;
                    // both fall into the catch below and drop only that entry. Replaying goes
                    // through execute, so each restored request is recorded and saved again under
                    // its id.
                    execute(requestHandler.get().createRequest(new ActionDescriptor(
                            ActionDescriptor.ActionType.valueOf(descriptor.getString("type")),
                            new Tag(descriptor.getString("data")))));
                } catch (Exception e) {
                    // Catching Exception also covers createRequest's MalformedURLException and
                    // JsonParseException, not only JSON errors.
                    Logger.logErrorFormat("RequestManager", e, "Failed to restore request %s", descriptor);
                }
            }
        } catch (JSONException e) {
            // A saved value that is not a JSON object skips the whole restore. The stored string
            // stays until the next save overwrites it.
            Logger.logError("RequestManager", "Failed to read saved requests", e);
        }
    }

    @NonNull
    @Override
    public String execute(@NonNull RequestBase request)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
                   IllegalArgumentException, MalformedURLException, JsonParseException {
        // A single request is numbered 0.
        return execute(request, 0);
    }

    @NonNull
    @Override
    public String execute(@NonNull RequestBase request, int paginalRequestNumber)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            IllegalArgumentException, MalformedURLException, JsonParseException {
        // Written before the request is queued or sent; the field is volatile, so the worker
        // thread sees the new value.
        request.paginalRequestNumber = paginalRequestNumber;
        final String id = request.getId();
        // Built outside the lock, so a JsonParseException here throws before anything is recorded.
        final ActionDescriptor descriptor = requestHandler.get().createDescriptor(request);
        // Read once, so the map update and the choice between sending and waiting below agree.
        final boolean hasNetwork = networkManager.hasNetwork();
        synchronized (this) {
            unfinished.put(id, request);
            descriptors.put(id, descriptor);
            // An online re-execute drops any older waiting entry for the id, so handleMessage does
            // not send it a second time.
            if (hasNetwork) {
                waiting.remove(id);
            } else {
                waiting.put(id, request);
            }
            // save synchronizes on the same monitor, so calling it inside this block simply
            // reenters the lock.
            save();
        }
        if (hasNetwork) {
            // Sent outside the lock, so other threads are not blocked while the task is queued
            // onto the worker.
            send(request);
        } else {
            Logger.logDebugFormat("RequestManager", "No network, request %s waits", id);
            // The network manager is asked to schedule again for every parked request.
            networkManager.scheduleNetworkStateChange();
        }
        return id;
    }

    /**
     * A request that is being sent still answers, but no longer as its id's request.
     */
    @Override
    public void remove(@NonNull String requestId) {
        final RequestBase request;
        synchronized (this) {
            // Clearing all three maps means a later finish for this request finds nothing to
            // remove, and a network message will not send it.
            request = unfinished.remove(requestId);
            descriptors.remove(requestId);
            waiting.remove(requestId);
            save();
        }
        if (request != null) {
            // Posted only when the id was actually unfinished; an unknown id changes nothing but
            // still rewrites storage.
            messageBus.post(MessageHelper.createMessage(MessageType.SERVER_ACTION_REMOVED, request));
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // Any other message type returns false, telling the bus this handler did not take it.
        if (MessageHelper.getType(message, "RequestManager", MessageHelper.MessageMode.NORMAL) != MessageType.NETWORK_STATE_CHANGED) {
            return false;
        }
        final List<RequestBase> ready;
        synchronized (this) {
            // Copied and cleared under the lock, then sent outside it; a request parked after this
            // point waits for the next message.
            ready = new ArrayList<>(waiting.values());
            waiting.clear();
        }
        for (RequestBase request : ready) {
            // unfinished still holds these requests, so finish clears them when they complete.
            send(request);
        }
        return true;
    }

    public final void send(@NonNull final RequestBase request) {
        handlerProvider.getBackgroundWorker().execute(new Runnable() {
            @Override
            public void run() {
                // The request object is the lock's owner, and the same object releases it in
                // finally, so an error cannot leave the lock held.
                deviceLock.acquireLock(request, true, 0);
                try {
                    // Blocks the worker thread for the whole HTTP exchange.
                    final ResponseBase response = request.execute();
                    // finish runs before the post, so a receiver of the result already finds the
                    // request gone from storage.
                    finish(request);
                    messageBus.post(MessageHelper.createMessage(MessageType.SERVER_ACTION_RESULT, response));
                } catch (Throwable error) {
                    Logger.logErrorFormat("RequestManager", error, "Request %s failed", request.getId());
                    // A failed request is finished too: it is not retried and is not kept for the
                    // next start.
                    finish(request);
                    messageBus.post(MessageHelper.createMessage(MessageType.SERVER_ACTION_FAILURE, request, error));
                } finally {
                    deviceLock.releaseLock(request);
                }
            }
        });
    }

    public final synchronized void finish(@NonNull RequestBase request) {
        final String id = request.getId();
        // Identity check: if execute has since replaced the entry with a newer request under the
        // same id, the older one completing leaves the newer one saved.
        if (unfinished.get(id) == request) {
            unfinished.remove(id);
            descriptors.remove(id);
            save();
        }
    }

    /**
     * Writes the descriptors as {id: {"type": ..., "data": ...}}.
     */
    public final synchronized void save() {
        // Rebuilt from descriptors every time; an empty map writes {}, which initialize reads back
        // as nothing to restore.
        final JSONObject requests = new JSONObject();
        try {
            for (Map.Entry<String, ActionDescriptor> entry : descriptors.entrySet()) {
                requests.put(entry.getKey(), new JSONObject()
                        .put("type", entry.getValue().type.name())
                        .put("data", entry.getValue().data));
            }
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still written below.
            Logger.logError("RequestManager", "Failed to save requests", e);
        }
        // commit is called while the lock is held, so two saves never interleave.
        storage.putValue(PENDING_REQUESTS, requests.toString()).commit();
    }
}
