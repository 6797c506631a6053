/*
 * Opens a URI in the in-app Wizard activity when a custom tab cannot be used. It passes the URL
 * and the task id given at construction, and starts the wizard for a result so the caller can
 * react when it finishes.
 */
package com.norrilia.android.customTabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.norrilia.android.activities.Wizard;
import com.norrilia.android.activities.WizardCards;
import com.norrilia.android.base.R;

public class WizardWebviewFallback implements CustomTabActivityHelper.CustomTabFallback {
    long taskId;

    public WizardWebviewFallback(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent i = new Intent(activity, Wizard.class);

        String url = uri.toString();
        // Only a non-empty URL is passed as PARAM_URL, while the task id is always included.
        if (!TextUtils.isEmpty(url))
            i.putExtra("PARAM_URL", url);

        i.putExtra("PARAM_TASK_ID", taskId);

        // This request code is how the calling WizardCards recognises the wizard's result in
        // onActivityResult.
        activity.startActivityForResult(i, WizardCards.RESULT_WIZARD);
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
