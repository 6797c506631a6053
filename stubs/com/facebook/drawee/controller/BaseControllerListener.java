// Stand-in for Fresco's com.facebook.drawee.controller.BaseControllerListener (see
// com/facebook/drawee/backends/pipeline/Fresco.java): a listener that ignores what it is not told to hear.
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

public class BaseControllerListener<INFO> implements ControllerListener<INFO> {

    @Override
    public void onFinalImageSet(String id, INFO imageInfo, Animatable animatable) {
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
    }
}
