/*
 * Runs push-message handling in the background through WorkManager. enqueue copies a string map
 * into the work input, and doWork reads it back and picks a path by "action_name". The path is
 * either a token refresh or a check of the message's sender against the configured server id. Each
 * accepted piece is then handed to the internal manager as a bus message, with postAndWait
 * blocking this worker thread until it is handled.
 */
package ru.pelraro.notify.core.gcm;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.session.Logger;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.TokenCheckType;

public class GcmProcessWorker extends Worker {

    public static int instanceCount = 0;

    public GcmProcessWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * WorkManager caps the size of input Data, so a map that is too large fails when the request
     * data is built instead of being queued.
     */
    public static void enqueue(
            @NonNull Context applicationContext,
            @NonNull Map<String, String> data
    ) {
        Data.Builder paramsBuilder = new Data.Builder();

        for (Map.Entry<String, String> entry: data.entrySet()) {
            paramsBuilder.putString(entry.getKey(), entry.getValue());
        }

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GcmProcessWorker.class)
                .setInputData(new Data.Builder().putAll(paramsBuilder.build()).build())
                .build();
        WorkManager.getInstance(applicationContext).enqueue(request);
    }

    @Override
    public void onStopped() {
        Logger.logVerbose("GcmProcessWorker", "work onStopped");

        super.onStopped();
    }

    @NonNull
    @Override
    public Result doWork() {
        final String actionName = getInputData().getString("action_name");
        Logger.logVerbose("GcmProcessWorker", "doWork " + actionName);
        final Context context = getApplicationContext();
        // A refresh asks for a single token check (TokenCheckType.ONCE) rather than reading any
        // message fields.
        if ("refresh_token".equals(actionName)) {
            Bundle data = new Bundle();
            data.putString("gcm_token_check_type", TokenCheckType.ONCE.name());
            final Message message = MessageHelper.createMessage(MessageType.GCM_REFRESH_TOKEN, data);
            InternalFactory.getManager(context).postAndWait(message);
        } else {
            final String from = getInputData().getString("from");
            // This map holds the whole input, so "action_name" and "from" also appear in data next
            // to the payload keys.
            final Map<String, Object> input = getInputData().getKeyValueMap();
            Map<String, String> data = null;

            if (input != null) {
                data = new HashMap<>();

                // Values are stored as strings and nulls are kept, so a missing key and a null
                // value both give null from data.get.
                for (Map.Entry<String, Object> entry : input.entrySet()) {
                    data.put(entry.getKey(), entry.getValue() != null
                            ? entry.getValue().toString()
                            : null);
                }
            }


            // data is null only when the input map itself is null.
            if (TextUtils.isEmpty(from) || (data == null)) {
                Logger.logErrorMessage("GcmMessageProcessor", "wrong message received (either 'from' or 'data' is empty)");
            } else if (!TextUtils.equals(from, InternalFactory.getServerId(context))) {
                Logger.logDebugFormat("GcmMessageProcessor", "skip message from unknown server", from);
            } else {
                // server_info and fetcher_info are each optional and posted on their own. Because
                // postAndWait blocks, they are handled before the main payload.
                String serverInfo = data.get("server_info");
                if (!TextUtils.isEmpty(serverInfo)) {
                    final Message message = MessageHelper.createMessage(
                            MessageType.GCM_SERVER_INFO_RECEIVED, from, serverInfo);
                    InternalFactory.getManager(context).postAndWait(message);
                }
                String fetcherInfo = data.get("fetcher_info");
                if (!TextUtils.isEmpty(fetcherInfo)) {
                    final Message message = MessageHelper.createMessage(
                            MessageType.GCM_FETCHER_INFO_RECEIVED, from, fetcherInfo);
                    InternalFactory.getManager(context).postAndWait(message);
                }
                // lanrabex_data is required for the main message, while "key" is optional and may
                // be passed on as null.
                String text = data.get("lanrabex_data");
                if (TextUtils.isEmpty(text)) {
                    Logger.logErrorMessage("GcmMessageProcessor", "wrong message received (message data is empty)");
                } else {
                    Logger.logVerboseFormat("GcmMessageProcessor", "message received from %s with text %s", from, text);
                    final String key = data.get("key");
                    final Message message = MessageHelper.createMessage(
                            MessageType.GCM_MESSAGE_RECEIVED, from, text, key);
                    InternalFactory.getManager(context).postAndWait(message);
                }
            }
        }
        // Success is returned even for rejected or dropped messages, so WorkManager never retries
        // this work.
        return Result.success();
    }
}
