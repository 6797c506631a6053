package com.norrilia.android.api.commands;

import com.norrilia.android.api.APIResponse;

/**
 * Thrown when the server refuses the credentials (401) or no valid token can be had. The queue
 * keeps the command that raised it.
 */
public class BadCredentials extends Exception {

    public BadCredentials(APIResponse response) {
        super(response == null ? "Bad credentials" : "Bad credentials:" + response.getCode());
    }
}
