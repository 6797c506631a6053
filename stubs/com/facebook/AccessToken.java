// Stand-in for the Facebook Android SDK's com.facebook.AccessToken (not served here): the token and
// user id of the one local Facebook identity that the LoginManager stand-in signs in.
package com.facebook;

public final class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
