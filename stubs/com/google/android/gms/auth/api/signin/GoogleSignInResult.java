// Stand-in for Google sign-in's com.google.android.gms.auth.api.signin.GoogleSignInResult (not served here).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Real GoogleSignInResult also exposes getStatus; here the status stays hidden.
 */
public final class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
