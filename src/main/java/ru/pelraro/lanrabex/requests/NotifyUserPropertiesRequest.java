/*
 * Posts a batch of user properties to the "properties" method and parses the reply as
 * NotifyUserPropertiesResponse. The body carries the application id and secret from AppResources,
 * plus one object per property. Each object holds the instance id, an optional user id, the name,
 * the value and an optional value_map list. The body is rebuilt on every getPostData call rather
 * than cached, and the user id is read from settings at that moment.
 */
package ru.pelraro.lanrabex.requests;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lanrabex.component.AppResources;
import lanrabex.device.InstanceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.requests.response.NotifyUserPropertiesResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public class NotifyUserPropertiesRequest extends NotifyApiRequest<NotifyUserPropertiesResponse> {

	/**
	 * Read in getPostData, not in the constructor, so the user id reflects the settings at send
	 * time.
	 */
	public final NotifyApiSettings settings;
	public final AppResources appConfig;

	public NotifyUserPropertiesRequest(@NonNull InstanceInfo instanceInfo,
	                                   @NonNull NetworkManager networkManager,
	                                   @NonNull CoreState coreState,
	                                   @NonNull NotifyApiSettings settings,
	                                   @NonNull AppResources appConfig,
	                                   @NonNull NotifyUserPropertiesRequestData data) {
		super(instanceInfo, networkManager, coreState, data);
		this.settings = settings;
		this.appConfig = appConfig;
	}

	@Override
	public String getMethodName() {
		return "properties";
	}

	@Nullable
	@Override
	public byte[] getPostData() throws ClientException {
		List<UserProperty> properties = ((NotifyUserPropertiesRequestData) requestData).properties;
		// An empty list is refused before any JSON is built.
		if (properties.isEmpty()) {
			throw new ClientException("no properties provided", ClientException.ErrorType.DEFAULT);
		}

		appConfig.ensureLoaded();
		String secret = appConfig.applicationSecret;
		// Only the pair's first element is sent; a null pair means no property gets a user_id key.
		Pair<String, Long> userId = settings.getUserId();

		JSONObject requestData = new JSONObject();
		try {
			appConfig.ensureLoaded();
			requestData.put("application_id", appConfig.applicationId);
			requestData.put("secret", secret);
			JSONArray propertiesJson = new JSONArray();
			requestData.put("properties", propertiesJson);

			for (UserProperty property : properties) {
				JSONObject propertyJson = new JSONObject();
				// The instance id and user id are repeated inside each property object rather than
				// sent once.
				propertyJson.put("instance_id", deviceInfo.getId());
				if (userId != null) {
					propertyJson.put("user_id", userId.first);
				}
				propertyJson.put("name", property.getKey());
				// org.json drops the key when the value is null, so a property without a value has
				// no "value" field.
				propertyJson.put("value", property.getValue());
				Map<String, UserProperty.Value> valueMap = property.getValueMap();
				// value_map appears only for a non-empty map; an entry with a null value keeps
				// just its name.
				if (valueMap != null && !valueMap.isEmpty()) {
					JSONArray valueMapJson = new JSONArray();
					for (Map.Entry<String, UserProperty.Value> entry : valueMap.entrySet()) {
						JSONObject valueJson = new JSONObject();
						valueJson.put("name", entry.getKey());
						if (entry.getValue() != null) {
							valueJson.put("value", entry.getValue());
						}
						valueMapJson.put(valueJson);
					}
					propertyJson.put("value_map", valueMapJson);
				}
				propertiesJson.put(propertyJson);
			}

			return requestData.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException exc) {
			// JSON errors reach the caller as a ClientException wrapping an IOException.
			throw new ClientException(new IOException(exc));
		}
	}

	@Override
	public NotifyUserPropertiesResponse parseJsonAnswer(String json) throws JsonParseException {
		return JsonHelper.fromJson(json, NotifyUserPropertiesResponse.class);
	}

}
