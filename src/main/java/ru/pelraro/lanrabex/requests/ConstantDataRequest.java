/*
 * Wraps a fixed ConstantRequestData so that it can travel as a request. Its `data` string serves
 * as both the request URL and the method name. The serialized form is the JSON of that same
 * object. No API host of its own is given.
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import lanrabex.network.Identifiable;
import lanrabex.network.Tag;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public abstract class ConstantDataRequest<T extends ResponseBase> extends RequestBase<T> {
    /**
     * Holds the single source for the URL, the method name, the request data and the serialized
     * form.
     */
    public final ConstantRequestData requestData;

    public ConstantDataRequest(@NonNull Context context, @NonNull NetworkManager networkManager, @NonNull NotifyModule.CoreState coreState, @NonNull ConstantRequestData constantRequestData) {
        super(context, networkManager, coreState);
        this.requestData = constantRequestData;
    }

    @Override
    public String getRequestUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The URL is the same string that getMethodName returns.
        return this.requestData.data;
    }

    @Override
    public String getMethodName() {
        return this.requestData.data;
    }

    @Override
    public Identifiable getRequestData() {
        return this.requestData;
    }

    @Override
    public Tag getSerializedData() throws JsonParseException {
        return new Tag(JsonHelper.toJson(this.requestData));
    }

    @Override
    @Nullable
    public String getApiHost() {
        // A null host is returned here, unlike the Notify API requests, which always give a host.
        return null;
    }
}
