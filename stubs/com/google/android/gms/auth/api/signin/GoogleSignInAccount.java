// Stand-in for Google sign-in's com.google.android.gms.auth.api.signin.GoogleSignInAccount (not
// served here). The server auth code is "google:" and the email: the replacement server's
// googleConnect takes the identity from it.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getServerAuthCode() {
        return "google:" + email;
    }
}
