// Stand-in for Google sign-in's com.google.android.gms.auth.api.signin.GoogleSignInAccount (not
// served here). The server auth code is "google:" and the email: the replacement server's
// googleConnect takes the identity from it.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getServerAuthCode() {
        return "google:" + email;
    }

    @Override
    public String toString() {
        return displayName + " <" + email + ">";
    }
}
