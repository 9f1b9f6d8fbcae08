/*
 * Base for requests whose URL carries a signature computed from their parameters and an instance
 * secret. buildRequestUrl gathers the method params, which getMethodParams extends with user_id
 * when it is known, and turns them into sorted key-plus-encoded-value tokens. It then hashes the
 * API path, base URL, tokens and the hex-coded secret with AppUtils.hash and writes the query with
 * the signature last. Subclasses must pass NotifySignatureRequestData, since both methods here
 * cast requestData to it.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lanrabex.device.InstanceInfo;
import lanrabex.network.RequestParams;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.utils.AppUtils;

public abstract class NotifySignatureRequest<T extends NotifyApiResponseBase<?>> extends NotifyApiRequest<T> {

	private static final String TAG = "NotifySignatureRequest";

	public NotifySignatureRequest(@NonNull InstanceInfo deviceInfo,
	                              @NonNull NetworkManager networkManager,
	                              @NonNull CoreState coreState,
	                              @NonNull NotifySignatureRequestData requestData) {
		super(deviceInfo, networkManager, coreState, requestData);
	}

	@NonNull
	@Override
	public String buildRequestUrl() throws UnsupportedEncodingException,
			NoSuchAlgorithmException, IllegalArgumentException {
		Logger.logVerbose(TAG, "buildRequestUrlSigned start");
		final RequestParams methodParams = getMethodParams();

		final String method = String.format("/%s", getApiPath());
		final String instanceSecret = ((NotifySignatureRequestData) requestData).instanceSecret;
		// A TreeSet sorts tokens in String order and keeps one copy of identical tokens; params
		// a=1 and b="x y" give tokens "a1" and "bx+y", since URLEncoder turns a space into '+'.
		final TreeSet<String> sortedParams = new TreeSet<>();

		for (Map.Entry<String, String> item : methodParams.entrySet()) {
			sortedParams.add(item.getKey() + URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8.name()));
		}

		final String signStr;
		{
			// The params' baseUrl opens the signed part, ahead of the sorted tokens.
			final StringBuilder signStrBuilder = new StringBuilder(methodParams.baseUrl);
			for (final String token : sortedParams) {
				signStrBuilder.append(token);
			}

			// the secret enters the signature as hex codes of its chars
			final StringBuilder secretHex = new StringBuilder();
			for (int i = 0; i < instanceSecret.length(); i++) {
				// There is no zero padding: 'A' (65) gives "41", but a char below 16, such as a
				// tab, gives the single digit "9".
				secretHex.append(Integer.toHexString(instanceSecret.charAt(i)));
			}

			// With API path "x", baseUrl "b", the single token "a1" and secret "A", the hashed
			// string is "/xba141".
			signStr = String.format("%s%s%s", method, signStrBuilder.toString(), secretHex.toString());
		}

		final String sign = AppUtils.hash(signStr);
		// application_id is added after hashing, so it is sent in the query but not covered by the
		// signature.
		if (!TextUtils.isEmpty(((NotifySignatureRequestData) requestData).applicationId)) {
			methodParams.addParam("application_id", ((NotifySignatureRequestData) requestData).applicationId);
		}

		String path = null;
		{
			final StringBuilder urlBuilder = new StringBuilder(methodParams.baseUrl);
			// A HashSet leaves the order of postponed params unspecified.
			final Set<Map.Entry<String, String>> postponed = new HashSet<>();

			// long or missing values go to the end of the query
			for (Map.Entry<String, String> param : methodParams.entrySet()) {
				// A 195-char value is written in place; a value of 196 chars or more, or a null
				// value, goes to the end.
				if (param.getValue() != null && param.getValue().length() < 196) {
					addUrlParam(urlBuilder, param.getKey(), param.getValue());
				} else {
					postponed.add(param);
				}
			}

			for (Map.Entry<String, String> param : postponed) {
				addUrlParam(urlBuilder, param.getKey(), param.getValue());
			}

			// The result is the URL root from apiUrlOr (given a default), then the API path, '?',
			// the query, and finally '&signature=' with the hash.
			path = String.format(Locale.US, "%s%s?%s&signature=%s",
					apiUrlOr(context, "https://api.backend.example/"), getApiPath(), urlBuilder.toString(), sign);
			urlBuilder.setLength(0);
		}

		Logger.logVerbose(TAG, "buildRequestUrlSigned end");
		return path;
	}

	@Override
	public RequestParams getMethodParams() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final RequestParams params = super.getMethodParams();
		// Subclasses store "" when there is no user, so user_id is then neither sent nor signed.
		if (!TextUtils.isEmpty(((NotifySignatureRequestData) requestData).lastUserId)) {
			params.addParam("user_id", ((NotifySignatureRequestData) requestData).lastUserId);
		}
		return params;
	}

}
