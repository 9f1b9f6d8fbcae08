/*
 * Builds the signed request that posts the in-app entries the client currently holds to
 * instance/<id>/inapp and returns the reply as NotifyInAppResponse. Its data comes either from
 * settings and a RequestTimestamp list or from the JSON stored in a Tag's value.
 * NotifySignatureRequest produces the signed URL. The JSON body has a single key and is built
 * once, then cached in postData.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import lanrabex.component.AppResources;
import lanrabex.device.InstanceInfo;
import lanrabex.network.Tag;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public class NotifyInAppUpdateRequest extends NotifySignatureRequest<NotifyInAppResponse> {

	/**
	 * Body cache, filled on the first successful getPostData call and returned unchanged
	 * afterwards.
	 */
	public byte[] postData;

	public NotifyInAppUpdateRequest(@NonNull InstanceInfo instanceInfo,
	                                @NonNull NetworkManager networkManager,
	                                @NonNull AppResources appResources,
	                                @NonNull CoreState coreState,
	                                @NonNull NotifyApiSettings settings,
	                                @Nullable List<RequestTimestamp> items) {
		// The empty-string fallbacks for user and application id mean neither is added to the
		// signed URL.
		super(instanceInfo, networkManager, coreState, new NotifyInAppRequestData(
				settings.getInstanceSecret(),
				userIdOrEmpty(settings),
				orEmpty(appResources.getApplicationId()),
				items));
	}

	public NotifyInAppUpdateRequest(@NonNull InstanceInfo instanceInfo,
	                                @NonNull NetworkManager networkManager,
	                                @NonNull CoreState coreState,
	                                @NonNull Tag tag) {
		// Used when replaying a stored descriptor: the tag JSON must map onto
		// NotifyInAppRequestData.
		super(instanceInfo, networkManager,
				coreState, JsonHelper.fromJson(tag.value, NotifyInAppRequestData.class));
	}

	@NonNull
	private static String orEmpty(String string) {
		return (string == null) ? "" : string;
	}

	private static String userIdOrEmpty(@NonNull NotifyApiSettings settings) {
		return (settings.getUserId() == null) ? "" : settings.getUserId().first;
	}

	@NonNull
	@Override
	public String getApiNameForStatistics() {
		return "inapp";
	}

	@Override
	public String getMethodName() {
		// For example, instance id "42" gives the path "instance/42/inapp".
		return String.format(Locale.US, "%s/%s/%s",
				"instance", deviceInfo.getId(), "inapp");
	}

	@Nullable
	@Override
	public byte[] getPostData() throws ClientException {
		if (postData == null) {
			NotifyInAppRequestData data = (NotifyInAppRequestData) requestData;
			final Map<String, Object> postData = new TreeMap<>();
			try {
				postData.put("current_inapps", data.currentItems);
				this.postData = JsonHelper.toJson(postData).getBytes(StandardCharsets.UTF_8);
			} catch (JsonParseException error) {
				// A serialization failure is rethrown as ClientException and leaves postData null,
				// so the next call tries again.
				throw new ClientException(error);
			}
		}
		return postData;
	}

	@Override
	public NotifyInAppResponse parseJsonAnswer(String json) throws JsonParseException {
		return JsonHelper.fromJson(json, NotifyInAppResponse.class);
	}

}
