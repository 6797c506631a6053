package com.norrilia.android.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's single event bus. Objects may register from any thread, and an event posted from any
 * thread reaches its subscribers on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    public static Bus getInstance() {
        return BUS;
    }

    private static class MainThreadBus extends Bus {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }

        /**
         * Unregistering an object that is not registered is ignored.
         */
        @Override
        public void unregister(Object object) {
            try {
                super.unregister(object);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
    }
}
