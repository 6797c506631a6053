/*
 * Builds a custom tab styled from the calling activity's theme and opens a URL in it through
 * CustomTabActivityHelper. If no custom tab can be used, BrowserWebviewFallback opens the URL in
 * the in-app Browser with the given title instead.
 */
package com.norrilia.android.customTabs;

import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.util.TypedValue;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.utils.DrawableToBitmapConverter;

public class OpenBrowser {
    public static void navigateTo(BaseActivity context, String url, String title) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, a color reference is followed, so data holds the final color as a
        // packed int that can go straight to the builder.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;
        builder.setToolbarColor(color);

        typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int secondaryColor = typedValue.data;
        builder.setSecondaryToolbarColor(secondaryColor);

        builder.setShowTitle(true);
        builder.enableUrlBarHiding();
        // The close button reuses the activity's navigation icon, converted to a Bitmap because
        // that is the type the builder takes.
        builder.setCloseButtonIcon(DrawableToBitmapConverter.drawableToBitmap(context.getNavigationIcon()));
        builder.addDefaultShareMenuItem();
        builder.setStartAnimations(context, R.anim.enter, R.anim.exit);
        // Exit animations use the pop pair, so closing the tab mirrors the enter and exit
        // animations used when opening it.
        builder.setExitAnimations(context, R.anim.pop_enter, R.anim.pop_exit);

        CustomTabActivityHelper.openCustomTab(context, builder.build(), Uri.parse(url), new BrowserWebviewFallback(title));
    }
}
