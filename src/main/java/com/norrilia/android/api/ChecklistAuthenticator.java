package com.norrilia.android.api;

import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;

/**
 * Puts the bearer token on API requests. When the server answers 401, OkHttp asks this class for a
 * new request: the token is refreshed once through API.refreshToken and the request is repeated
 * with it. A second 401 is handed back to the caller.
 */
public class ChecklistAuthenticator implements Authenticator {

    private static final String AUTHORIZATION = "Authorization";

    private API api;

    public ChecklistAuthenticator(API api) {
        this.api = api;
    }

    public static Request.Builder setAuthorization(Request.Builder builder, Token token) {
        if (token != null && !StringUtils.isEmpty(token.getAccessToken())) {
            builder.header(AUTHORIZATION, "Bearer " + token.getAccessToken());
        }
        return builder;
    }

    @Override
    public Request authenticate(Proxy proxy, Response response) throws IOException {
        // Only one retry: a reply to an already repeated request is final.
        if (response.priorResponse() != null) {
            return null;
        }
        User user = User.getInstance(api.getContext());
        if (user == null || user.getToken() == null) {
            return null;
        }
        Token token = api.refreshToken(user.getToken());
        if (token == null || StringUtils.isEmpty(token.getAccessToken())) {
            return null;
        }
        return setAuthorization(response.request().newBuilder(), token).build();
    }

    @Override
    public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
        return null;
    }
}
