// Stand-in for Google sign-in's com.google.android.gms.auth.api.signin.GoogleSignInApi (a sign-in
// service, not rebuilt here). The sign-in intent names no real screen: under Robolectric starting it
// is only recorded, and whoever drives the app hands a result back. Any returned data counts as a
// completed sign-in of the one local identity (email google.user@localhost, server auth code
// google:google.user@localhost); no data (as on cancel) is a failed one.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount("google.user@localhost");
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
