/*
 * Sends user properties in a blocking way on the calling thread. It builds a request from the
 * lazily created RequestFactory, executes it, and turns the response into a listener callback.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lanrabex.session.Logger;
import lanrabex.request.RequestFactory;
import ru.pelraro.lanrabex.requests.response.NotifyUserPropertiesResponse;
import ru.pelraro.notify.core.requests.RequestExecutor;

public class UserPropertyManagerImpl implements UserPropertyManager {

    /*package*/ static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    @NonNull
    public final Lazy<RequestFactory> apiProvider;

    @Inject
    public UserPropertyManagerImpl(@NonNull Lazy<RequestExecutor> executorProvider,
                                @NonNull Lazy<RequestFactory> apiProvider)
    {
        this.apiProvider = apiProvider;
    }

    @Override
    public void setUserProperty(@NonNull List<UserProperty> properties,
                                @NonNull UserPropertyApi.OnResultListener listener)
    {
        // Any Throwable from building or executing the request is logged and handed to onFailed.
        try {
            // get() runs inside the try, so a failure while creating the factory also ends in
            // onFailed.
            NotifyUserPropertiesResponse response = apiProvider.get()
                .userPropertiesRequest(properties)
                .execute();

            // A response that is not OK also ends in onFailed, with an Exception whose message
            // carries the status, detail status and description.
            if (response.isOk()) {
                listener.onSuccess();
            } else {
                listener.onFailed(new Exception(String.format(
                    "Status: %s, DetailStatus: %s, Description: %s",
                    response.getStatus(), response.getDetailStatus(), response.description
                )));
            }

        } catch (Throwable error) {
            // Catching Throwable also sends Errors to the listener instead of letting them escape
            // to the caller; the listener is called on the caller's own thread.
            Logger.logError("UserPropertyManager", "Failed setUserProperty", error);
            listener.onFailed(error);
        }
    }

}
