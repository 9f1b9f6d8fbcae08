/*
 * Reports one push message's status to instance/<id>/pushstatus and parses the reply as
 * NotifyPushStatusApiResponse. Unlike the banner and in-app requests it extends NotifyApiRequest
 * directly, so its URL carries no signature. Its data comes from an id, status and timestamp or
 * from a Tag's JSON. getPostData turns that data into a body with metadata, ts and status keys,
 * built once and then cached.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import lanrabex.device.InstanceInfo;
import lanrabex.network.Tag;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.requests.response.NotifyPushStatusApiResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * update state of push message
 */
public class NotifyPushStatusRequest extends NotifyApiRequest<NotifyPushStatusApiResponse> {

	private static final String TAG = "PushStatusApiRequest";

	/**
	 * Cached body; null until getPostData completes.
	 */
	public byte[] postData;

	public NotifyPushStatusRequest(@NonNull InstanceInfo instanceInfo,
	                               @NonNull NetworkManager networkManager,
	                               @NonNull CoreState coreState,
	                               @NonNull Tag tag) {
		super(instanceInfo, networkManager, coreState,
				JsonHelper.fromJson(tag.value, NotifyPushStatusData.class));
	}

	public NotifyPushStatusRequest(@NonNull InstanceInfo instanceInfo,
	                               @NonNull NetworkManager networkManager,
	                               @NonNull CoreState coreState,
	                               @NonNull String id,
	                               @NonNull String status,
	                               long timeStamp) {
		super(instanceInfo, networkManager, coreState,
				new NotifyPushStatusData(id, status, timeStamp));
	}

	@NonNull
	@Override
	public String getApiNameForStatistics() {
		return "pushstatus";
	}

	@Override
	public String getMethodName() {
		// With instance id "42" the path is "instance/42/pushstatus".
		return String.format("%s/%s/%s",
				"instance", deviceInfo.getId(), "pushstatus");
	}

	@Nullable
	@Override
	public byte[] getPostData() throws ClientException {
		if (postData == null) {
			final JSONObject json = new JSONObject();
			try {

				try {
					final NotifyPushStatusData data = (NotifyPushStatusData) requestData;
					// A null or empty id is logged and rejected; the IllegalArgumentException is
					// not caught below, so it reaches the caller instead of becoming a
					// ClientException.
					if (TextUtils.isEmpty(data.id)) {
						Logger.logErrorMessage(TAG, String.format(Locale.US, "Argument %s can't be null or empty", "metadata"));
						throw new IllegalArgumentException("Argument can't be null or empty");
					}

					try {
						// If the id is JSON object text such as {"k":1} it is sent as a nested
						// object; any other text fails to parse, is logged, and is sent as a plain
						// string.
						json.put("metadata", new JSONObject(data.id));
					} catch (JSONException ex) {
						Logger.logErrorFormat(TAG, ex, "failed to put meta param %s as json", data.id);
						json.put("metadata", data.id);
					}

					json.put("ts", data.timestamp);
					json.put("status", data.status);

					postData = json.toString().getBytes("UTF-8");
				} catch (UnsupportedEncodingException error) {
					// An encoding lookup failure becomes a ClientException of type DEFAULT.
					throw new ClientException(error.toString(), ClientException.ErrorType.DEFAULT);
				}
			} catch (JSONException error) {
				// Errors from JSONObject.put are wrapped as well, and the cache stays null.
				throw new ClientException(error);
			}
		}

		return postData;
	}

	@Override
	public NotifyPushStatusApiResponse parseJsonAnswer(String json) throws JsonParseException {
		return JsonHelper.fromJson(json, NotifyPushStatusApiResponse.class);
	}

}
