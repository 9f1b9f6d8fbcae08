/*
 * Declares a factory for every API request object: instance and events requests, in-app and banner
 * updates built from optional timestamp lists, content requests by id and service, callbacks, push
 * token status and user property updates. Each method is marked to return a non-null request.
 */
package lanrabex.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.requests.CallbackRequest;
import ru.pelraro.lanrabex.requests.ContentApiRequest;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.lanrabex.requests.NotifyBannerUpdateRequest;
import ru.pelraro.lanrabex.requests.NotifyInAppUpdateRequest;
import ru.pelraro.lanrabex.requests.NotifyPushStatusRequest;
import ru.pelraro.lanrabex.requests.NotifyUserPropertiesRequest;
import ru.pelraro.lanrabex.requests.RequestTimestamp;

public interface RequestFactory {

    @NonNull
    InstanceRequest instanceApiRequest();

    @NonNull
    EventsApiRequest eventsApiRequest();

    /**
     * ttls may be null, and the result must still be a non-null request.
     */
    @NonNull
    NotifyInAppUpdateRequest inAppApiRequest(@Nullable List<RequestTimestamp> ttls);

    @NonNull
    NotifyBannerUpdateRequest bannerApiRequest(@Nullable List<RequestTimestamp> ttls);

    /**
     * Both the id and the service string are required, non-null parameters.
     */
    @NonNull
    ContentApiRequest contentApiRequest(@NonNull String id, @NonNull String service);

    @NonNull
    CallbackRequest createCallbackRequest(@NonNull String callback);

    /**
     * The token, its type and a long time value make up a single status request.
     */
    @NonNull
    NotifyPushStatusRequest createPushStatusRequest(@NonNull String pushToken,
                                                    @NonNull String pushTokenType,
                                                    long time);

    @NonNull
    NotifyUserPropertiesRequest userPropertiesRequest(@NonNull List<UserProperty> properties);
}
