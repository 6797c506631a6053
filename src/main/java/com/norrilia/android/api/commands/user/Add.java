/*
 * Registers a new user account through the private users/add call. The constructor stores the
 * account details in ext. execute copies them into the request, adds a client id built from
 * "android-" and the installed app's version name, and POSTs. A 200 reply with a body marks
 * success and keeps that body for getUser. A 409 reply sets accountExists, so callers can tell an
 * existing account apart from other failures.
 */
package com.norrilia.android.api.commands.user;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.HttpMethods;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Add extends Command {
    public static final String CommandClass = "User.Add";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String COUNTRY = "country";
    private static final String TIMEZONE = "timezone";
    private static final String LANGUAGE = "language";
    private static final String CLIENT_ID = "clientId";
    private static final String CLIENT_ID_VALUE = "android-";
    private String user;
    /**
     * Set only by a 409 reply; stays false on every other outcome, including a caught
     * BadCredentials.
     */
    private boolean accountExists = false;

    public Add(long id, long objectId, Date createdDate, Date processed, Map<String, String> ext) {
        super(CommandClass, id, objectId, createdDate, processed, ext);
    }

    public Add(String username, String password, String firstName, String lastName, String countryCode,
               String timezone, String language) {
        super(CommandClass);
        ext.put(USERNAME, username);
        ext.put(PASSWORD, password);

        ext.put(FIRST_NAME, firstName);
        ext.put(LAST_NAME, lastName);
        ext.put(COUNTRY, countryCode);
        ext.put(TIMEZONE, timezone);
        ext.put(LANGUAGE, language);
    }

    @Override
    public boolean execute(Context context) throws IOException {
        boolean result = true;
        API api = new API(context);
        // If the package lookup throws, the exception is swallowed and version keeps this initial
        // value, so registration still goes ahead.
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }
        Map<String, String> parameters = new HashMap<String, String>();
        addCID(parameters);

        parameters.put(USERNAME, ext.get(USERNAME));
        parameters.put(PASSWORD, ext.get(PASSWORD));

        parameters.put(FIRST_NAME, ext.get(FIRST_NAME));
        parameters.put(LAST_NAME, ext.get(LAST_NAME));
        parameters.put(COUNTRY, ext.get(COUNTRY));
        parameters.put(TIMEZONE, ext.get(TIMEZONE));
        parameters.put(LANGUAGE, ext.get(LANGUAGE));

        // The client id is "android-" followed by versionName, so it changes with the installed
        // app version.
        parameters.put(CLIENT_ID, CLIENT_ID_VALUE + version);
        APIResponse response = null;
        try {
            // callPrivate is used rather than call, and BadCredentials is caught here, which is
            // why this execute declares only IOException.
            response = api.callPrivate("users", "add", parameters, HttpMethods.POST);
        } catch (BadCredentials e) {
            // a missing response is handled as a failure below
        }
        // A 200 reply with a null body still counts as failure.
        if (response != null && response.getCode() == 200) {
            user = response.getBody();
            if (user == null) {
                result = false;
            }

        } else {
            if (response != null && response.getCode() == 409) {
                accountExists = true;
                result = false;
            } else {
                if (response != null && response.getCode() == 200) {
                    user = response.getBody();
                    if (user == null) {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Read after execute returns false to tell a 409 reply apart from other errors.
     */
    public boolean isAccountExists() {
        return accountExists;
    }

    public String getUser() {
        return user;
    }

}
