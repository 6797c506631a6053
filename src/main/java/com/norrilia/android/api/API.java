/*
 * Wraps the checklist server's HTTP interface on OkHttp: it gets and refreshes OAuth tokens,
 * builds authenticated REST and private requests, uploads media and fetches plain URLs.
 * Token-bearing calls first go through getToken, which returns the stored token or renews it
 * through refreshToken. buildConnection then assembles the URL, body and headers, and a per-call
 * clone of one shared client runs the request. Credential state is shared through Globals:
 * markBadCredentialsFlag stores a BAD_CREDENTIALS boolean plus a trail of reasons, hasAccessToken
 * reads it, and successful token calls clear it.
 */
package com.norrilia.android.api;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.LoginStatusChanged;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.utils.UploadAttachmentAsync;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for accessing checklist API with a token.
 */
public class API {

	// url prefix for the api version
	private static final String apiRest = "/rest/";
	/**
	 * Path segments placed between the configured base URL and the version, e.g. base +
	 * "/private/" + "v1" + "/model".
	 */
	private static final String apiPrivate = "/private/";

	// default OAuth call: form bodies POSTed to apiOauthPath, so no credential is in the URL
	private static final String apiOauthPath = "/oauth/token";
	/**
	 * Three %s slots, filled in order with the client id, the URL-encoded username and the
	 * URL-encoded password.
	 */
	private static final String apiOauth = "client_id=%s&grant_type=password&username=%s&password=%s&response_type=token&scope=read";
	/**
	 * Only the client id slot is formatted; the refresh token is appended after the trailing
	 * "refresh_token=" before String.format runs.
	 */
	private static final String apiOauthRefresh = "client_id=%s&grant_type=refresh_token&response_type=token&scope=read&refresh_token=";
	private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

	/**
	 * Created lazily by getClient and never handed out directly; callers only ever receive clones.
	 */
	private OkHttpClient okHttpClient;

	private Context context;
	/**
	 * Cached base URL; stays null until a config lookup finds one, so a missing key is looked up
	 * and logged again on every call.
	 */
	private String apiPrefix;

	/**
	 * The context is used for config, Globals preferences, User storage and connectivity checks,
	 * so it must outlive this object's calls.
	 */
	public API(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Same as the full call with a 2000 ms connect timeout.
	 */
	public APIResponse call(String object, String method,
			Map<String, String> params, HttpMethods httpMethod)
			throws BadCredentials, IOException {
		return call(object, method, params, httpMethod, 2000);
	}

	/**
	 * Returns null if an unexpected non-IO exception is caught, since apiResponse is then still
	 * null or only partly filled.
	 */
	public APIResponse call(String object, String method,
			Map<String, String> params, HttpMethods httpMethod, int timeout)
			throws BadCredentials, IOException {
		Token token = null;
		APIResponse apiResponse = null;
		com.squareup.okhttp.Response response = null;

		try {
			try {
				// getToken throws when there is no usable token; that becomes BadCredentials with
				// a null response because no request has been made yet.
				token = getToken();
			} catch (Exception ex) {
				throw new BadCredentials(apiResponse);
			}
			if (token == null) {
				return new APIResponse(ResponseCodes.BAD_CREDENTIALS.getCode());
			}
			Request request = buildConnection(false, token, object, method,
					params, httpMethod, null, "v1");
			if (request == null) {
				return new APIResponse(ResponseCodes.SERVER_ERROR.getCode());
			}
			OkHttpClient client = getClient();
			client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);

			// A fresh authenticator bound to this API is set on the cloned client, so the shared
			// client stays unchanged.
			client.setAuthenticator(new ChecklistAuthenticator(this));

			response = client.newCall(request).execute();
			apiResponse = new APIResponse(response.code());

			if (apiResponse.getCode() == ResponseCodes.OK.getCode()) {
				// The body is read only on OK; other codes keep the response's toString text
				// instead, so callers can't parse error bodies.
				apiResponse.setBody(response.body().string());
			} else {
				apiResponse.setBody(response.toString());
			}
			if (AppConfig.isDebug()) {
				Log.d("API.call", "2nd response:" + apiResponse.getBody());
			}
			// Thrown after the body is stored, so the caller can inspect it on the exception; the
			// flag is cleared only when this check passes.
			if (apiResponse.getCode() == ResponseCodes.BAD_CREDENTIALS
					.getCode()) {
				throw new BadCredentials(apiResponse);
			}
			markBadCredentialsFlag(context, false, "api.call.ok");
		} catch (BadCredentials ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.d("API.call", "Outer catch:" + ex.getMessage());
		} finally {
			// Closes the body on every path, including the thrown ones; after string() it may
			// already be closed, which close tolerates.
			if (response != null) {
				ResponseBody body = response.body();
				if (body != null) {
					try {
						body.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return apiResponse;

	}

	/**
	 * Private calls default to API version "v1".
	 */
	@SuppressWarnings("unused")
	public APIResponse callPrivate(String object, String method,
			Map<String, String> params, HttpMethods httpMethod)
			throws BadCredentials, IOException {
		return callPrivate(object, method, params, httpMethod, "v1");
	}

	/**
	 * Sends no bearer token and no authenticator, with a fixed 5000 ms connect timeout; the
	 * request goes to the "/private/" path.
	 */
	public APIResponse callPrivate(String object, String method,
			Map<String, String> params, HttpMethods httpMethod, String version)
			throws BadCredentials, IOException {
		APIResponse apiResponse = null;
		com.squareup.okhttp.Response response = null;
		try {
			OkHttpClient client = getClient();
			client.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
			Request request = buildConnection(true, null, object, method,
					params, httpMethod, null, version);
			response = client.newCall(request).execute();
			apiResponse = new APIResponse(response.code());

			if (apiResponse.getCode() == ResponseCodes.OK.getCode()) {
				apiResponse.setBody(response.body().string());
				// new-user is true only when the header text is exactly "true"; if the header is
				// missing or has any other value it is false.
				apiResponse.setNewUser("true".equals(response
						.header("new-user")));
			} else {
				apiResponse.setBody(response.toString());
			}
			if (AppConfig.isDebug()) {
				Log.d("API.callPrivate", "response:" + apiResponse);
			}
			if (apiResponse.getCode() == ResponseCodes.BAD_CREDENTIALS
					.getCode()) {
				throw new BadCredentials(apiResponse);
			}
			if (AppConfig.isDebug()) {
				Log.d("API.callPrivate",
						"response code:"
								+ (apiResponse == null ? "null" : apiResponse
										.getCode()));
				Log.d("API.callPrivate",
						"response body:"
								+ (apiResponse == null ? "null" : apiResponse
										.getBody()));
			}

		} catch (BadCredentials ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.e("API.callPrivate", "Outer catch:" + ex.getMessage());
		} finally {
			if (response != null) {
				ResponseBody body = response.body();
				if (body != null) {
					try {
						body.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return apiResponse;

	}

	/**
	 * Config key is the debug prefix followed by "api-prefix", so debug and release builds can
	 * point at different servers.
	 */
	@SuppressWarnings("unused")
	public String getApiPrefix() {
		if (apiPrefix == null) {
			AppConfig appConfig = AppConfigManager.getAppConfig(context);
			String key = appConfig.getDebugPrefix() + "api-prefix";
			apiPrefix = appConfig.getSettings().get(key);
			if (apiPrefix == null) {
				if (AppConfig.isDebug()) {
					Log.e("API.getApiPrefix", "Could not find a prefix:key:"
							+ key);
				}
				ChecklistLogger
						.exception("API.getApiPrefix:Could not find a prefix:key:"
								+ key,
								new Exception(
										"API.getApiPrefix:Could not find a prefix:key:"
												+ key));
				// This fallback is returned without being cached, so later calls repeat the lookup
				// and the exception log.
				return ("https://api.example-service.example");
			}
		}
		return apiPrefix;

	}

	/**
	 * When expired
	 * 
	 * @return null or new token
	 */
	public Token refreshToken(Token original) {
		// Returns null on a missing refresh token, on a rejected or unexpected response and on any
		// exception; only success stores a new token.
		if (AppConfig.isDebug()) {
			Log.d("API.refreshToken", "Original:" + original);
		}
		Token token = null;
		if (StringUtils.isEmpty(original.getRefreshToken())) {
			markBadCredentialsFlag(context, true,
					"api.refreshToken:missing:" + original);
		} else {
			Response response;
			// Copy of the original, so fields the server doesn't return keep their old values.
			token = new Token(original);
			// call rest api
			try {
				String refreshPrefix = apiOauthRefresh;
				String form = refreshPrefix
						+ original.getRefreshToken();
				String apiClientId = (String) AppConfigManager.getAppConfig(context)
						.getSettings().get("api-client-id");
				// Example: client id "abc" and refresh token "r1" give
				// "client_id=abc&grant_type=refresh_token&...&refresh_token=r1".
				form = String.format(form, apiClientId);
				if (AppConfig.isDebug()) {
					Log.d("API.refreshToken", "API call:" + getApiPrefix() + "/oauth/token");
				}

				Request request = new Request.Builder().url(getApiPrefix() + apiOauthPath)
						.post(RequestBody.create(FORM, form)).build();

				OkHttpClient client = getClient();

				response = client.newCall(request).execute();
				int code = response.code();
				String bodyString = response.body().string();

				// Both a credentials and a bad-request reply mean the refresh token is no longer
				// accepted: the stored token is cleared and persisted, so later hasAccessToken
				// checks fail.
				if (code == ResponseCodes.BAD_CREDENTIALS.getCode()
						|| code == ResponseCodes.BAD_REQUEST.getCode()) {
					markBadCredentialsFlag(context, true,
							"API.refreshToken:" + code + ":" + original + ":"
									+ bodyString);
					original.clear();
					User.setToken(context, original);
					return null;
				} else if (code != ResponseCodes.OK.getCode()) {
					ChecklistLogger.exception("API:refreshToken:unknown:"
							+ code + ":" + bodyString + ":"
							+ original.toString());
					return null;
				}
				JSONObject jObject = new JSONObject(bodyString);
				String accessToken = jObject.getString("access_token");
				String refreshToken = jObject.getString("refresh_token");
				String tokenType = jObject.getString("token_type");
				Long expiresIn = jObject.getLong("expires_in");
				String scope = jObject.getString("scope");
				token.setAccessToken(accessToken);
				token.setRefreshToken(refreshToken);
				token.setTokenType(tokenType);
				token.setExpiresIn(expiresIn);
				token.setScope(scope);

				markBadCredentialsFlag(context, false, "api.refreshToken");

			} catch (Exception ex) {
				// Failures are logged only when online and in debug builds, so offline refresh
				// attempts fail silently.
				if (SyncManager.isConnectivity(context)) {
					if (AppConfig.isDebug()) {
						ChecklistLogger.exception("API.refreshToken", ex);
					}
				}

				return null;

			}

			if (AppConfig.isDebug()) {
				Log.d("API.refreshToken", "Got token:" + token);
			}

			// The refreshed token is saved onto the stored user so the next getToken sees it.
			User user = User.getInstance(context);
			user.setToken(token);
			User.setUser(context, user);
		}
		return token;
	}

	/**
	 * Returns the stored user only when the server answers OK with a parseable token; any other
	 * outcome returns null.
	 */
	public User loginWithUsernamePassword(final String username,
			final String password) {
		User user = null;
		APIResponse apiResponse = null;
		try {

			String form = apiOauth;
			String apiClientId = AppConfigManager.getAppConfig(context)
					.getSettings().get("api-client-id");
			// Credentials are URL-encoded because the form string is sent as a raw
			// application/x-www-form-urlencoded body.
			form = String.format(form, apiClientId,
					URLEncoder.encode(username, "UTF-8"),
					URLEncoder.encode(password, "UTF-8"));
			if (AppConfig.isDebug()) {
				Log.d("API", "loginWithUsernamePassword:Login user:" + username);
			}

			OkHttpClient client = getClient();
			client.setConnectTimeout(5000, TimeUnit.MILLISECONDS);

			Request request = new Request.Builder().url(getApiPrefix() + apiOauthPath)
					.post(RequestBody.create(FORM, form)).build();

			Response response = client.newCall(request).execute();

			// Unlike call, the body is read for every status, so the BAD_REQUEST branch below can
			// parse the OAuth error JSON.
			apiResponse = new APIResponse(response.code());
			apiResponse.setBody(response.body().string());

			if (AppConfig.isDebug()) {
				Log.d("response code", "" + apiResponse.getCode());
				Log.d("response body", apiResponse.getBody());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (apiResponse != null) {
			if (apiResponse.getCode() == ResponseCodes.OK.getCode()) {
				try {
					JSONObject jObject = new JSONObject(apiResponse.getBody());
					String accessToken = jObject.getString("access_token");
					String refreshToken = jObject.getString("refresh_token");
					String tokenType = jObject.getString("token_type");
					Long expiresIn = jObject.getLong("expires_in");
					String scope = jObject.getString("scope");
					Token token = new Token();
					token.setAccessToken(accessToken);
					token.setRefreshToken(refreshToken);
					token.setTokenType(tokenType);
					token.setExpiresIn(expiresIn);
					token.setScope(scope);
					markBadCredentialsFlag(context, false,
							"API.loginWithUsernamePassword");
					// Saving the token before getInstance lets the returned user carry the new
					// token.
					User.setToken(context, token);
					user = User.getInstance(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (apiResponse != null
					&& apiResponse.getCode() == ResponseCodes.BAD_REQUEST
							.getCode()) {
				try {
					JSONObject jsonObject = new JSONObject(
							apiResponse.getBody());
					String error = jsonObject.getString("error");
					String error_description = jsonObject
							.getString("error_description");
					// The OAuth error code and description are kept in Globals under "error" and
					// "error_details" for other code to show.
					Globals.saveString("error", error, context);
					Globals.saveString("error_details",
							error_description, context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return user;

	}

	/**
	 * Does the user have a token?
	 * 
	 * @return
	 */
	public boolean hasAccessToken() {
		// A set bad-credentials flag wins over any stored token, so this returns false even if a
		// non-empty token is present.
		boolean hasToken = false;
		if (!isBadCredentialsFlag(context)) {
			User user = User.getInstance(context);
			if (user != null) {
				Token token = user.getToken();
				if (token != null && !token.isEmpty()) {
					hasToken = true;
				}
			}
		}
		return hasToken;
	}

	/**
	 * isExpired true appends "date:reason" to the stored trail and logs an event; false erases the
	 * trail. The boolean flag is written either way.
	 */
	public static void markBadCredentialsFlag(Context context,
			boolean isExpired, String reason) {

		String old = Globals.getString("BAD_CREDENTIALS_TRAIL", null,
				context);

		if (isExpired) {

			ChecklistLogger.event(context, "account", "bad-credentials", reason,
					null);

			String trail = old + new Date() + ":" + reason;

			try {
				Globals.saveString("BAD_CREDENTIALS_TRAIL", trail,
						context);
			} catch (Exception ex) {

			}

		} else {
			Globals.saveString("BAD_CREDENTIALS_TRAIL", null, context);
		}

		Globals.saveBoolean("BAD_CREDENTIALS", isExpired, context);

		String current = Globals.getString("BAD_CREDENTIALS_TRAIL",
				null, context);

		// LoginStatusChanged is posted only when the trail text changed, so clearing an
		// already-cleared state posts nothing.
		if (!StringUtils.equals(old, current)) {
			// change in status
			BusProvider.getInstance().post(new LoginStatusChanged());
		}

	}

	/**
	 * Defaults to false when the flag was never written.
	 */
	public static boolean isBadCredentialsFlag(Context ctx) {
		return Globals.getBoolean("BAD_CREDENTIALS", false, ctx);
	}

	/**
	 * Returns null if an unexpected non-IO exception is caught; the file at uri is sent as
	 * multipart POST to rest/v1/media/upload.
	 */
	public APIResponse uploadMedia(String filename, String uri, int timeout,
			UploadAttachmentAsync uploadAttachmentAsync, String cid)
			throws BadCredentials, IOException {
		APIResponse apiResponse = null;
		com.squareup.okhttp.Response response = null;
		try {
			Token token = null;
			try {
				token = getToken();
			} catch (Exception ex) {
				throw new BadCredentials(apiResponse);
			}
			if (token == null) {
				markBadCredentialsFlag(context, true,
						"api.uploadMedia.no-token:");
				return new APIResponse(ResponseCodes.BAD_CREDENTIALS.getCode());
			}

			Map<String, String> params = new HashMap<String, String>();
			// buildConnection removes "cid" and sends it as the x-client-uuid header; "filename"
			// names the file part and is also sent as a form field.
			params.put("cid", cid);
			params.put("filename", filename);

			Request request = buildConnection(false, token,
					"media", "upload", params,
					HttpMethods.POST, uri, "v1");
			if (request == null) {
				return new APIResponse(ResponseCodes.SERVER_ERROR.getCode());
			}
			OkHttpClient client = getClient();
			client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
			client.setAuthenticator(new ChecklistAuthenticator(this));
			response = client.newCall(request).execute();

			apiResponse = new APIResponse(response.code());
			if (apiResponse.getCode() == ResponseCodes.OK.getCode()) {
				apiResponse.setBody(response.body().string());
			} else {
				apiResponse.setBody(response.toString());
				response.body().close();
			}

		} catch (BadCredentials | IOException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return apiResponse;
	}

	/**
	 * Plain GET without token or extra headers; returns the body on OK and null on any other code
	 * or exception.
	 */
	public String loadRemote(String location) {
		String remote = null;
		try {
			com.squareup.okhttp.Response response;

			OkHttpClient client = getClient();
			// set client properties here
			client.setConnectTimeout(2000, TimeUnit.MILLISECONDS);

			Request request = new Request.Builder().url(location).build();

			response = client.newCall(request).execute();
			if (response.code() == ResponseCodes.OK.getCode()) {
				remote = response.body().string();
			} else {
				response.body().close();
			}
		} catch (Exception ex) {
		}
		return remote;

	}

	/**
	 * Builds base + "/rest/" or "/private/" + version + "/" + model + optional "/" + method, e.g.
	 * "media","upload","v1" gives base/rest/v1/media/upload. Returns null if anything throws.
	 */
	private Request buildConnection(boolean isPrivate, Token token,
			String model, String method, Map<String, String> getParams,
			HttpMethods httpMethod, String filePath, String apiVersion) {
		Request ret = null;
		Request.Builder request = null;
		try {
			String loc = getApiPrefix()
					+ (isPrivate ? apiPrivate : apiRest) + apiVersion + "/"
					+ model
					+ (StringUtils.isEmpty(method) ? "" : "/" + method);

			HttpUrl parsed = HttpUrl.parse(loc);

			HttpUrl.Builder httpUrlBuilder = parsed.newBuilder();

			String cid = getParams == null ? null : getParams
					.get("cid");
			if (cid != null) {
				// Mutates the caller's map: cid is taken out before the loops below, so it is only
				// ever sent as a header.
				getParams.remove("cid");
			}

			// remove post params
			if (getParams != null && !HttpMethods.POST.equals(httpMethod)) {
				String key, value;
				String urlParam;
				for (Iterator<String> iterator = getParams.keySet().iterator(); iterator
						.hasNext();) {
					key = iterator.next();
					value = getParams.get(key);
					if (value == null) {
						value = "";
					}
					// Encoded here, then set with setEncodedQueryParameter so OkHttp doesn't
					// encode it a second time.
					urlParam = URLEncoder.encode(value, "UTF-8");
					httpUrlBuilder.setEncodedQueryParameter(key, urlParam);
				}
			}

			HttpUrl httpUrl = httpUrlBuilder.build();

			request = new Request.Builder().url(httpUrl);

			switch (httpMethod) {
			case PUT:
				// PUT always sends an empty body; with PUT, params go only into the query string.
				RequestBody emptyBody = RequestBody.create(null, new byte[0]);
				request.put(emptyBody);
				break;

			case GET:
				request = request.get();
				break;
			case POST:
				if (filePath == null) {
					// post parameters
					FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
					if (getParams != null) {
						String key, value;
						for (Iterator<String> iterator = getParams.keySet()
								.iterator(); iterator.hasNext();) {
							key = iterator.next();
							value = getParams.get(key);
							if (value == null) {
								value = "";
							}
							formBodyBuilder.add(key, value);
						}
					}

					RequestBody body = formBodyBuilder.build();
					request = request.post(body);

				} else {
					// MIME type comes from the path's extension; unknown or missing extensions
					// fall back to image/jpeg.
					String sMime = getMimeType(filePath);
					if (StringUtils.isEmpty(sMime)) {
						sMime = "image/jpeg";
					}
					MediaType type = MediaType.parse(sMime);
					File f = new File(filePath);
					// For file uploads the map must hold "filename"; getParams is dereferenced
					// here before its null check.
					String filename = getParams.get("filename");
					MultipartBuilder multipartBuilder = new MultipartBuilder()
							.type(MultipartBuilder.FORM)
							.addFormDataPart("file", filename,
									RequestBody.create(type, f));
					if (getParams != null) {
						{
							String key, value;
							for (Iterator<String> iterator = getParams
									.keySet().iterator(); iterator.hasNext();) {
								key = iterator.next();
								value = getParams.get(key);
								if (value == null) {
									value = "";
								}
								multipartBuilder.addFormDataPart(key, value);
							}
						}
					}
					RequestBody requestBody = multipartBuilder.build();
					request = request.post(requestBody);
				}
				break;

			case DELETE:
				request = request.delete();
				break;
			}

			// attach bearer token
			if (token != null) {
				// Sets the Authorization header from the token; private calls pass null and go out
				// without it.
				ChecklistAuthenticator.setAuthorization(request, token);
			}

			// Headers
			String subscriberId = Globals.getString("SUBSCRIBER_ID",
					null, context);
			if (subscriberId != null) {
				request = request.header("x-subscriber-id", subscriberId);
			}

			if (cid != null) {
				request = request.header("x-client-uuid", cid);
			}

			ret = request.build();

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return ret;
	}

	/**
	 * 
	 * @return the cached token, or a refreshed one when it has expired
	 */
	public Token getToken() throws Exception {
		// Offline, an expired token is returned as is; online it is refreshed. Throws when there
		// is no token or the refresh fails or is still expired.
		User user = User.getInstance(context);
		Token token = user.getToken();

		if (AppConfig.isDebug()) {
			Log.d("API.getToken", "Token:" + token);
		}

		if (token != null) {
			if (!token.isExpired()) {
				return token;
			} else {
				boolean isConnectivity = SyncManager.isConnectivity(context);
				if (!isConnectivity) {
					return token;
				} else {
					token = refreshToken(token);
					if (token != null && !token.isExpired()) {
						return token;
					} else {
						if (AppConfig.isDebug()) {
							Log.d("API.getToken", "Token still expired.");
						}
					}
				}
			}
		}
		// nothing there
		throw new Exception("Not authorized");
	}

	/**
	 * Each caller gets a clone, so its timeout and authenticator settings don't leak into the
	 * shared client or other calls.
	 */
	private OkHttpClient getClient() {
		if (okHttpClient == null) {
			okHttpClient = new OkHttpClient();
		}
		return okHttpClient.clone();
	}

	/**
	 * Uses Android's MimeTypeMap; returns null when the extension is unknown.
	 */
	private static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		return type;
	}

	/**
	 * Exposed so the authenticator created with this API can reach the same context.
	 */
	public Context getContext() {
		return context;
	}

}
