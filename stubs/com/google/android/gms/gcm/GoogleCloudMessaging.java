// Stand-in for Google Cloud Messaging's com.google.android.gms.gcm.GoogleCloudMessaging (not served here).
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
