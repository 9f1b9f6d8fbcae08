package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.content.Intent;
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

/**
 * Runs an intent's action as a bus message under WorkManager, so the work is persisted and runs
 * off the receiving thread.
 */
public class IntentProcessWorker extends Worker {

    private static final String TAG = "IntentProcessWorker";
    private static final String HANDLER_TAG = "IntentProcessHandler";
    private static final String ACTION_NAME_KEY = "ACTION_NAME";

    public IntentProcessWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Flattens the intent into worker input: the action name under ACTION_NAME plus every extra. A
     * missing action becomes MessageType.EMPTY's name, and the action is also the work tag.
     */
    public static void enqueue(@NonNull Context context, @NonNull Intent intent) {
        Map<String, Object> params = new HashMap<>();
        String actionName = intent.getAction();
        if (actionName == null) {
            actionName = MessageType.EMPTY.name();
        }
        params.put(ACTION_NAME_KEY, actionName);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                params.put(key, value);
            }
        }

        Data data = new Data.Builder()
                .putAll(params)
                .build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(IntentProcessWorker.class)
                .setInputData(data)
                .addTag(actionName)
                .build();

        WorkManager.getInstance(context).enqueue(work);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        String actionName = getInputData().getString(ACTION_NAME_KEY);

        // The map still holds ACTION_NAME, so the bundle carries it as a string extra too.
        Map<String, Object> params = getInputData().getKeyValueMap();

        Object value;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            if ((value = entry.getValue()) instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Byte) {
                bundle.putByte(key, (Byte) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else {
                Logger.logErrorMessage(TAG, "Skip param = " + entry.toString());
            }
        }

        boolean success = false;

        if (!TextUtils.isEmpty(actionName)) {
            Logger.logVerboseFormat(HANDLER_TAG, "handle %s (extras: %s)", actionName, InternalFactory.bundleToMap(bundle));
            MessageType type;
            // valueOf throws on a name outside MessageType. That case and an empty action both
            // return failure, which WorkManager does not retry.
            try {
                type = MessageType.valueOf(actionName);

                Message message = MessageHelper.createMessage(type, bundle);
                InternalFactory.getManager(context).postAndWait(message);
                // Success is set only after postAndWait returns.
                success = true;
            } catch (IllegalArgumentException error) {
                Logger.logErrorFormatted(HANDLER_TAG, "there is no type %s in allowed message types", actionName);
            }
        }
        return success ? Result.success() : Result.failure();
    }
}
