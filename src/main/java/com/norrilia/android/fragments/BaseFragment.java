/*
 * Base for the app's fragments: it reads tablet and portrait flags from resources in onCreate,
 * defines result codes that subclasses check in onActivityResult to decide what to reload, and
 * resolves theme color attributes for tinting images. isMobile depends on onCreate having run
 * first. getColorFilter and tint need the fragment to be attached to an activity with a theme;
 * otherwise the failure is logged and color 0 is used.
 */
package com.norrilia.android.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.widget.ImageView;

import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;

public class BaseFragment extends Fragment {
    /**
     * The result codes count up from 1024, so for example RESULT_RECREATE is 1028 and
     * RESULT_RELOAD_ALL_AND_RECREATE is 1029.
     */
    public static final int RESULT_RELOAD_ALL = 1024;
    public static final int RESULT_RELOAD_ADAPTER = RESULT_RELOAD_ALL + 1;
    public static final int RESULT_RELOAD_CHECKLIST_NAME = RESULT_RELOAD_ALL + 2;
    public static final int RESULT_LOAD_CHECKLIST = RESULT_RELOAD_ALL + 3;
    public static final int RESULT_RECREATE = RESULT_RELOAD_ALL + 4;
    public static final int RESULT_RELOAD_ALL_AND_RECREATE = RESULT_RELOAD_ALL + 5;

    boolean isTablet = false;
    boolean isPortrait = false;

     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = this.getResources().getBoolean(R.bool.isTablet);
         isPortrait = getResources().getBoolean(R.bool.isPortrait);
    }

    /**
     * Subclasses that are asked to load must override this, because the base version throws a
     * RuntimeException.
     */
    public void loadContents() {
        throw new RuntimeException("Do not call BaseFragment.loadContents");
    }

    /**
     * Phone-style layout applies to non-tablets and to tablets in portrait, so only a tablet in
     * landscape returns false.
     */
    public boolean isMobile() {
        return !isTablet || isPortrait;
    }

    /**
     * Returns 0 when there is no activity or theme, after logging an exception. Tinting with 0
     * under SRC_IN therefore makes the image transparent rather than crashing.
     */
    public int getColorFilter(int attrib) {
        int color = 0;
        Activity context = getActivity();
        if (context == null)
            ChecklistLogger.exception("BaseFragment.getColorFilter: could not get activity");
        else {
            Resources.Theme theme = context.getTheme();
            if (theme == null)
                ChecklistLogger.exception("BaseFragment.getColorFilter: could not get activity theme");
            else {
                TypedValue typedValue = new TypedValue();
                theme.resolveAttribute(attrib, typedValue, true);
                color = typedValue.data;
            }
        }
        return color;
    }

    public void tint(ImageView image, int attrib) {
        int color = getColorFilter(attrib);
        // SRC_IN keeps the image's alpha and replaces its colors with the resolved color.
        image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
