package com.norrilia.android.models;

/**
 * The OAuth credentials of the user, kept inside the persisted User. A new token is empty.
 * expires is the moment of expiry in epoch milliseconds, set from the server's expires_in
 * seconds.
 */
public class Token {

    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private String scope;
    private Long expires;
    private String username;
    private String password;
    private String accountId;

    public Token() {
    }

    public Token(Token original) {
        this.accessToken = original.accessToken;
        this.refreshToken = original.refreshToken;
        this.tokenType = original.tokenType;
        this.scope = original.scope;
        this.expires = original.expires;
        this.username = original.username;
        this.password = original.password;
        this.accountId = original.accountId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * Epoch milliseconds, or null when unknown.
     */
    public Long getExpires() {
        return expires;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    /**
     * Takes the lifetime in seconds, counted from now.
     */
    public void setExpiresIn(Long expiresIn) {
        this.expires = (expiresIn == null) ? null : System.currentTimeMillis() + expiresIn * 1000L;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * True when the expiry is unknown or has passed.
     */
    public boolean isExpired() {
        return expires == null || System.currentTimeMillis() >= expires;
    }

    /**
     * True when there is neither an access token nor a refresh token.
     */
    public boolean isEmpty() {
        return (accessToken == null || accessToken.length() == 0)
                && (refreshToken == null || refreshToken.length() == 0);
    }

    /**
     * Drops the credentials. Username and account id stay, so the account is still known.
     */
    public void clear() {
        accessToken = null;
        refreshToken = null;
        tokenType = null;
        scope = null;
        expires = null;
        password = null;
    }

    @Override
    public String toString() {
        return "Token:username:" + username + ":accountId:" + accountId + ":expires:" + expires
                + ":access:" + (accessToken == null ? "---" : "xxx") + ":refresh:" + (refreshToken == null ? "---" : "yyy");
    }
}
