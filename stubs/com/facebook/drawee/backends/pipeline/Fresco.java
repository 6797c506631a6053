// Stand-in for Fresco's com.facebook.drawee.backends.pipeline.Fresco: Fresco is served but cannot
// initialise under Robolectric (its SoLoader needs a native library dir), so the SimpleDraweeView
// stand-in loads images itself and there is nothing to set up.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public final class Fresco {

    public static void initialize(Context context) {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
