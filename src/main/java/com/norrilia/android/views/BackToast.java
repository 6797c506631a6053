/*
 * Turns a back press into a two-step exit: the first press shows a warning toast, and a second
 * press while that toast is still visible cancels it and reports that the caller should quit. The
 * one toast is built once by showToast and reused on later presses. If it has already faded, the
 * next press shows it again instead of quitting.
 */
package com.norrilia.android.views;

import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;

public class BackToast
{
    Toast toast;
    BaseActivity context;

    public BackToast(BaseActivity context){
        this.context=context;
    }

    /**
     * Returns true only on the press that finds the toast visible; every other press shows the
     * toast and returns false.
     */
    public boolean backClicked() {
        boolean quit=false;

        if (this.toast==null)
        {
            showToast();
        }
        else
        {
            if (isShowing()) {
                stopShowing();
                //finish the activity!
                quit=true;
            }
            else {
                showToast();
            }
        }

        return quit;
    }

    private void showToast() {
        if (this.toast!=null) {
            this.toast.show();
        }
        else {
            // Built on the first press with the activity's back-warning string; each later call
            // goes through the branch above and reuses it.
            this.toast=Toast.makeText(context, context.getResources().getString(R.string.page_dashboard_backWarning), Toast.LENGTH_LONG);
            this.toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            int darkPrimary = context.getColorFilter(R.attr.colorPrimary);
            int toastPrimary = context.getColorFilter(R.attr.colorIcons);


            TextView v = (TextView) this.toast.getView().findViewById(android.R.id.message);
            v.setTextColor(toastPrimary);
            v.setBackgroundColor(darkPrimary);

            this.toast.getView().setBackgroundColor(darkPrimary);
            this.toast.show();
        }
    }

    private boolean isShowing() {
        boolean isShowing=false;
        // Any exception while checking visibility counts as not showing, so that press shows the
        // toast again rather than quitting.
        try {
            isShowing=this.toast.getView().isShown();
        } catch (Exception e) {
            isShowing=false;
        }
        return isShowing;
    }

    private void stopShowing() {
        try {
            this.toast.cancel();
        } catch (Exception e) {
        }
    }
}
