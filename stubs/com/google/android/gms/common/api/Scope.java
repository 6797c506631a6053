// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (not served here).
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String uri) {
    }
}
