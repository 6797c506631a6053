/*
 * Holds a user profile for Jackson in both directions: reading the server's user object or the
 * stored copy, and writing the stored copy from a User through the second constructor.
 * UserAPIParserJson reads it back and takes the token and Facebook connection only when it parses
 * the stored form. Account id and username live on the User's Token but sit at the top level here.
 */
package com.norrilia.android.api.parsers.models;

import com.norrilia.android.models.FacebookConnection;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The user's profile: the "user" object of users/full and the users/add reply, and also the form
 * in which User persists itself under "USER". Only the stored form carries the token and the
 * Facebook connection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserJSON {

    @JsonProperty("accountId")
    String accountId;

    @JsonProperty("username")
    String username;

    @JsonProperty("country")
    String country;

    @JsonProperty("lang")
    String lang;

    @JsonProperty("contact")
    Map<String, String> contact;

    /**
     * Keys without the "settings." prefix.
     */
    @JsonProperty("settings")
    Map<String, String> settings;

    @JsonProperty("custom")
    Map<String, String> custom;

    @JsonProperty("token")
    TokenJSON token;

    @JsonProperty("facebookConnection")
    FacebookConnectionJSON facebookConnection;

    public UserJSON() {
    }

    /**
     * With no token, accountId, username and token all stay null, so a later parse from the local
     * store sets the restored token's account id and username to null.
     */
    public UserJSON(User user) {
        Token userToken = user.getToken();
        if (userToken != null) {
            accountId = userToken.getAccountId();
            username = userToken.getUsername();
            token = new TokenJSON();
            token.accessToken = userToken.getAccessToken();
            token.refreshToken = userToken.getRefreshToken();
            token.tokenType = userToken.getTokenType();
            token.scope = userToken.getScope();
            // Keeps the absolute expiry from Token.getExpires, not the seconds of expires_in that
            // TokenParserJson reads.
            token.expires = userToken.getExpires();
        }
        FacebookConnection connection = user.getFacebookConnection();
        if (connection != null) {
            facebookConnection = new FacebookConnectionJSON();
            facebookConnection.id = connection.getId();
            facebookConnection.token = connection.getToken();
        }
        country = user.getCountry();
        lang = user.getLang();
        // The maps are assigned as the User's getters return them. When reading back,
        // UserAPIParserJson wraps each one in a new HashMap, and a null map leaves the user's
        // existing map unchanged.
        contact = user.getContact();
        settings = user.getSettings();
        custom = user.getCustom();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUsername() {
        return username;
    }

    public String getCountry() {
        return country;
    }

    public String getLang() {
        return lang;
    }

    public Map<String, String> getContact() {
        return contact;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public Map<String, String> getCustom() {
        return custom;
    }

    public TokenJSON getToken() {
        return token;
    }

    public FacebookConnectionJSON getFacebookConnection() {
        return facebookConnection;
    }

    /**
     * The OAuth token as stored on the device; expires is in epoch milliseconds.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TokenJSON {

        @JsonProperty("accessToken")
        String accessToken;

        @JsonProperty("refreshToken")
        String refreshToken;

        @JsonProperty("tokenType")
        String tokenType;

        @JsonProperty("scope")
        String scope;

        /**
         * Long, so a stored token without an expiry stays null.
         */
        @JsonProperty("expires")
        Long expires;

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getTokenType() {
            return tokenType;
        }

        public String getScope() {
            return scope;
        }

        public Long getExpires() {
            return expires;
        }
    }

    /**
     * The stored Facebook connection's id and token, copied to and from FacebookConnection.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FacebookConnectionJSON {

        @JsonProperty("id")
        String id;

        @JsonProperty("token")
        String token;

        public String getId() {
            return id;
        }

        public String getToken() {
            return token;
        }
    }
}
