// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served here): names
// an API that a GoogleApiClient is built with, O being the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {

    public Api(String name) {
    }
}
