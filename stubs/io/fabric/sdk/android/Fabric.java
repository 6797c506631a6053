// Stand-in for Fabric's io.fabric.sdk.android.Fabric (crash reporting, not served here): there is
// nothing to start.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
