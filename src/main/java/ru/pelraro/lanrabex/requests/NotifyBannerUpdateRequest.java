/*
 * Builds the signed request that posts the banner entries the client currently holds to
 * instance/<id>/banner and parses the reply into NotifyBannerResponse. The request is created
 * either from settings plus a list of RequestTimestamp items, or restored from a Tag whose value
 * is the JSON of NotifyBannerRequestData. NotifySignatureRequest turns the data into the signed
 * URL. This class adds the path, the body and the parser, and caches the body after its first
 * build.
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
import ru.pelraro.lanrabex.requests.response.NotifyBannerResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public class NotifyBannerUpdateRequest extends NotifySignatureRequest<NotifyBannerResponse> {

	/**
	 * Cached body: null until getPostData first succeeds, after which that same array is returned;
	 * a value assigned here beforehand is sent as is.
	 */
	public byte[] postData;

	public NotifyBannerUpdateRequest(@NonNull InstanceInfo instanceInfo,
	                                 @NonNull NetworkManager networkManager,
	                                 @NonNull CoreState coreState,
	                                 @NonNull Tag tag) {
		super(instanceInfo, networkManager, coreState,
				JsonHelper.fromJson(tag.value, NotifyBannerRequestData.class));
	}

	public NotifyBannerUpdateRequest(@NonNull InstanceInfo deviceInfo,
	                                 @NonNull NetworkManager networkManager,
	                                 @NonNull AppResources appResources,
	                                 @NonNull CoreState coreState,
	                                 @NonNull NotifyApiSettings settings,
	                                 @Nullable List<RequestTimestamp> items) {
		// A null application id or a missing user becomes an empty string, which
		// NotifySignatureRequest then leaves out of the query.
		super(deviceInfo, networkManager, coreState, new NotifyBannerRequestData(
				settings.getInstanceSecret(),
				userIdOrEmpty(settings),
				orEmpty(appResources.getApplicationId()),
				items
		));
	}

	@NonNull
	private static String orEmpty(String string) {
		return (string == null) ? "" : string;
	}

	private static String userIdOrEmpty(@NonNull NotifyApiSettings settings) {
		// The user id is the first element of the pair returned by settings; no pair gives an
		// empty string.
		return (settings.getUserId() == null) ? "" : settings.getUserId().first;
	}

	@NonNull
	@Override
	public String getApiNameForStatistics() {
		return "banner";
	}

	@Override
	public String getMethodName() {
		// For an instance id "abc" this yields "instance/abc/banner".
		return String.format(Locale.US, "%s/%s/%s",
				"instance", deviceInfo.getId(), "banner");
	}

	@Nullable
	@Override
	public byte[] getPostData() throws ClientException {
		if (postData == null) {
			NotifyBannerRequestData data = (NotifyBannerRequestData) requestData;
			final Map<String, Object> postData = new TreeMap<>();
			try {
				postData.put("current_banners", data.currentItems);
				this.postData = JsonHelper.toJson(postData).getBytes(StandardCharsets.UTF_8);
			} catch (JsonParseException error) {
				// On failure the cache stays null, so a later call builds the body again.
				throw new ClientException(error);
			}
		}
		return postData;
	}

	@Override
	public NotifyBannerResponse parseJsonAnswer(String json) throws JsonParseException {
		return JsonHelper.fromJson(json, NotifyBannerResponse.class);
	}

}
