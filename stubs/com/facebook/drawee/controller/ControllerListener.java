// Stand-in for Fresco's com.facebook.drawee.controller.ControllerListener (see
// com/facebook/drawee/backends/pipeline/Fresco.java).
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

/**
 * Two callbacks only; Fresco's interface has six.
 */
public interface ControllerListener<INFO> {

    void onFinalImageSet(String id, INFO imageInfo, Animatable animatable);

    void onFailure(String id, Throwable throwable);
}
