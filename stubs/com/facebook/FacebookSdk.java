// Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk (not served here): nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
