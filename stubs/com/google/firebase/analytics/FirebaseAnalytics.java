// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (analytics, not served here):
// accepts the calls and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }

    public void setUserProperty(String name, String value) {
    }

    public void setUserId(String id) {
    }

    /**
     * Real Firebase lists many more event names here, and many more parameter names in Param.
     */
    public static class Event {

        public static final String VIEW_ITEM = "view_item";
    }

    public static class Param {

        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
    }
}
