// Stand-in for Fresco's com.facebook.drawee.view.SimpleDraweeView (see
// com/facebook/drawee/backends/pipeline/Fresco.java): an ImageView that decodes an http(s), file or
// content image off the main thread and shows it; "res:/<id>" shows that drawable at once. A
// controller's listener hears onFinalImageSet, or onFailure.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SimpleDraweeView extends ImageView {

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "SimpleDraweeView");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The request now shown; a load that finishes after another request began is dropped. */
    private Object request;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURI(String uriString) {
        setImageURI(uriString != null ? Uri.parse(uriString) : null);
    }

    @Override
    public void setImageURI(Uri uri) {
        load(uri, null);
    }

    public void setController(DraweeController controller) {
        load(controller.getUri(), controller.getControllerListener());
    }

    /**
     * Each call decodes the whole image again, with no resizing or cache. Fresco's pipeline keeps
     * decoded images in memory and on disk.
     */
    private void load(final Uri uri, final ControllerListener<? super ImageInfo> listener) {
        final Object current = new Object();
        request = current;
        setImageDrawable(null);
        if (uri == null) {
            return;
        }
        final String id = uri.toString();
        if ("res".equals(uri.getScheme())) {
            setImageResource(Integer.parseInt(uri.getLastPathSegment()));
            if (listener != null) {
                // The ImageInfo is always empty and the animatable is always null here. Fresco
                // reports the image's width and height, and an Animatable for animated images.
                listener.onFinalImageSet(id, new ImageInfo(), null);
            }
            return;
        }
        final Context context = getContext().getApplicationContext();
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    bitmap = decode(context, uri);
                    if (bitmap == null) {
                        error = new IOException("cannot decode " + uri);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request != current) {
                            return;
                        }
                        if (result != null) {
                            setImageBitmap(result);
                            if (listener != null) {
                                listener.onFinalImageSet(id, new ImageInfo(), null);
                            }
                        } else if (listener != null) {
                            listener.onFailure(id, failure);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            in = new URL(uri.toString()).openStream();
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
