/*
 * Base for wizard row holders that open a web page in a Custom Tab. navigateTo builds the tab from
 * the theme of adapter.main: the primary color for the toolbar, the accent for the secondary
 * toolbar, and the navigation icon as the close button. It also adds a bookmark action button that
 * broadcasts the current task's id, a share item, and enter and exit animations. It then hands the
 * intent, the parsed URL and a fallback carrying the task id to CustomTabActivityHelper.
 */
package com.norrilia.android.views.viewHolders;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.norrilia.android.adapters.WizardAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.customTabs.BookmarkBroadcastReceiver;
import com.norrilia.android.customTabs.CustomTabActivityHelper;
import com.norrilia.android.customTabs.WizardWebviewFallback;
import com.norrilia.android.utils.DrawableToBitmapConverter;

public abstract class WizardBaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Not assigned in this class; navigateTo reads adapter.main at nearly every step, so it must
     * be set before a call.
     */
    WizardAdapter adapter;

    public WizardBaseViewHolder(View itemView) {
        super(itemView);
    }

    void navigateTo(final String url) {
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = adapter.main.getTheme();
        // With resolveRefs true, a color attribute ends up as the packed color in data.
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        final int color = typedValue.data;
        builder.setToolbarColor(color);
        final TypedValue accentValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorAccent, accentValue, true);
        final int accentColor = accentValue.data;
        builder.setSecondaryToolbarColor(accentColor);
        builder.setShowTitle(true);
        builder.enableUrlBarHiding();
        // The navigation icon drawable is converted to a Bitmap because the close button takes a
        // bitmap.
        builder.setCloseButtonIcon(DrawableToBitmapConverter.drawableToBitmap(adapter.main.getNavigationIcon()));
        final String actionLabel = adapter.main.getString(R.string.menu_wizard);
        final Bitmap icon = BitmapFactory.decodeResource(
                adapter.main.getResources(), R.drawable.ic_bookmark_border_black_24dp);
        final Intent actionIntent = new Intent(adapter.main, BookmarkBroadcastReceiver.class);
        actionIntent.putExtra("com.norrilia.android.ACTION_TASK_ID", adapter.main.task.getId());
        // Request code 1. The system matches PendingIntents by intent and request code, not by
        // extras, so the one made for an earlier task gets this task's id.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(adapter.main, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setActionButton(icon, actionLabel, pendingIntent);
        builder.addDefaultShareMenuItem();
        builder.setStartAnimations(adapter.main, R.anim.enter, R.anim.exit);
        builder.setExitAnimations(adapter.main, R.anim.pop_enter, R.anim.pop_exit);
        final CustomTabsIntent customTabsIntent = builder.build();
        // The fallback gets the same task id as the bookmark action's extra.
        final WizardWebviewFallback fallbackImplementation =
                new WizardWebviewFallback(adapter.main.task.getId());
        CustomTabActivityHelper.openCustomTab(adapter.main, customTabsIntent,
                Uri.parse(url), fallbackImplementation);
    }
}
