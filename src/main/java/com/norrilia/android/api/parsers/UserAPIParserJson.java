package com.norrilia.android.api.parsers;

import com.norrilia.android.api.parsers.models.UserJSON;
import com.norrilia.android.models.FacebookConnection;
import com.norrilia.android.models.Token;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;

import java.util.HashMap;

/**
 * Fills a User from a UserJSON: either the whole user as stored on the device, or the profile the
 * server sends, merged into the current user.
 */
public class UserAPIParserJson extends JsonParser {

    private UserJSON json;
    private User user;

    public UserAPIParserJson(UserJSON json, User user) {
        this.json = json;
        this.user = user;
    }

    /**
     * With fromLocalStore the token and Facebook connection are restored as stored. Otherwise the
     * user keeps its token, which gets the account id and username of the server profile.
     */
    public User parse(boolean fromLocalStore) throws Exception {
        if (json == null) throw new Exception("UserAPIParserJson:no user");
        if (user == null) user = new User();

        Token token;
        if (fromLocalStore) {
            token = new Token();
            UserJSON.TokenJSON stored = json.getToken();
            if (stored != null) {
                token.setAccessToken(stored.getAccessToken());
                token.setRefreshToken(stored.getRefreshToken());
                token.setTokenType(stored.getTokenType());
                token.setScope(stored.getScope());
                token.setExpires(stored.getExpires());
            }
            UserJSON.FacebookConnectionJSON connection = json.getFacebookConnection();
            if (connection != null) {
                FacebookConnection facebookConnection = new FacebookConnection();
                facebookConnection.setId(connection.getId());
                facebookConnection.setToken(connection.getToken());
                user.setFacebookConnection(facebookConnection);
            }
        } else {
            token = user.getToken();
            if (token == null) token = new Token();
        }
        if (fromLocalStore || !StringUtils.isEmpty(json.getAccountId())) token.setAccountId(json.getAccountId());
        if (fromLocalStore || !StringUtils.isEmpty(json.getUsername())) token.setUsername(json.getUsername());
        user.setToken(token);

        if (json.getContact() != null) user.setContact(new HashMap<String, String>(json.getContact()));
        if (json.getSettings() != null) user.setSettings(new HashMap<String, String>(json.getSettings()));
        if (json.getCustom() != null) user.setCustom(new HashMap<String, String>(json.getCustom()));
        if (fromLocalStore || json.getCountry() != null) user.setCountry(json.getCountry());
        if (fromLocalStore || !StringUtils.isEmpty(json.getLang())) user.setLang(json.getLang());
        return user;
    }
}
