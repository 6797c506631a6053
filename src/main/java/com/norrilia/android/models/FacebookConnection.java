package com.norrilia.android.models;

/**
 * The Facebook login the account was connected with: the Facebook user id and access token.
 */
public class FacebookConnection {

    private String id;
    private String token;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
