/*
 * Opens a URI in the app's own Browser activity when a custom tab cannot be used. It passes the
 * URL, and the title given at construction, as intent extras, then applies the app's enter and
 * exit animations.
 */
package com.norrilia.android.customTabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.norrilia.android.activities.Browser;
import com.norrilia.android.base.R;

public class BrowserWebviewFallback implements CustomTabActivityHelper.CustomTabFallback {
    String title;

    public BrowserWebviewFallback(String title) {
        this.title = title;
    }

    @Override
    public void openUri(Activity context, Uri uri) {
        String url = uri.toString();
        Intent i = new Intent(context, Browser.class);
        i.putExtra("URL", url);
        i.putExtra("TITLE", title);
        // URL is always set, but PARAM_URL is added only when the URL string is non-empty.
        if (!TextUtils.isEmpty(url))
            i.putExtra("PARAM_URL", url);

        context.startActivity(i);
        context.overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
