// Stand-in for Fresco's com.facebook.imagepipeline.image.ImageInfo (see
// com/facebook/drawee/backends/pipeline/Fresco.java): handed to a listener when an image is shown.
package com.facebook.imagepipeline.image;

public class ImageInfo {
}
