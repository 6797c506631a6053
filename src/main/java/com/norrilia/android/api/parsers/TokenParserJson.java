package com.norrilia.android.api.parsers;

import com.norrilia.android.models.Token;

import org.json.JSONObject;

/**
 * Reads an OAuth token reply (access_token, refresh_token, token_type, expires_in in seconds,
 * scope), as sent by /oauth/token and the Facebook and Google connect calls.
 */
public class TokenParserJson extends JsonParser {

    private String json;

    public TokenParserJson(String json) {
        this.json = json;
    }

    /**
     * Throws when the reply is not a token with all five fields.
     */
    public Token parse() throws Exception {
        JSONObject jObject = new JSONObject(json);
        Token token = new Token();
        token.setAccessToken(jObject.getString("access_token"));
        token.setRefreshToken(jObject.getString("refresh_token"));
        token.setTokenType(jObject.getString("token_type"));
        token.setExpiresIn(jObject.getLong("expires_in"));
        token.setScope(jObject.getString("scope"));
        return token;
    }
}
