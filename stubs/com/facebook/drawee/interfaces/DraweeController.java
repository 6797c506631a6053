// Stand-in for Fresco's com.facebook.drawee.interfaces.DraweeController (see
// com/facebook/drawee/backends/pipeline/Fresco.java): the image to load and who hears the outcome.
package com.facebook.drawee.interfaces;

import android.net.Uri;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

public class DraweeController {

    private final Uri uri;
    private final ControllerListener<? super ImageInfo> listener;

    public DraweeController(Uri uri, ControllerListener<? super ImageInfo> listener) {
        this.uri = uri;
        this.listener = listener;
    }

    public Uri getUri() {
        return uri;
    }

    public ControllerListener<? super ImageInfo> getControllerListener() {
        return listener;
    }
}
