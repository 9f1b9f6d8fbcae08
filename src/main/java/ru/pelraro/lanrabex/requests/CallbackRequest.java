/*
 * Request that sends fixed post data to a callback endpoint. It can be built from a raw post
 * string or restored from a network Tag whose value holds ConstantRequestData as JSON. The
 * response body is ignored, so every answer counts as success.
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;

import androidx.annotation.NonNull;

import lanrabex.network.Tag;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public class CallbackRequest extends ConstantDataRequest<ResponseBase<CallbackRequest>> {
    public CallbackRequest(@NonNull Context context, @NonNull NetworkManager networkManager, @NonNull CoreState coreState, @NonNull String postData) {
        super(context, networkManager, coreState, new ConstantRequestData(postData, null));
    }

    public CallbackRequest(@NonNull Context context, @NonNull NetworkManager networkManager, @NonNull CoreState coreState, @NonNull Tag tag) {
        // tag.value is parsed back into ConstantRequestData, and that data goes to the same parent
        // constructor as the string form.
        super(context, networkManager, coreState, JsonHelper.fromJson(tag.value, ConstantRequestData.class));
    }

    @Override
    @NonNull
    public String getApiNameForStatistics() {
        // Name under which statistics for this request are reported.
        return "callback";
    }

    @Override
    public ResponseBase<CallbackRequest> parseJsonAnswer(String answer) throws JsonParseException {
        // The answer text is never read, and isOk always returns true, so any response body is
        // treated as success.
        return new ResponseBase<CallbackRequest>() {
            @Override
            public boolean isOk() {
                return true;
            }
        };
    }
}
