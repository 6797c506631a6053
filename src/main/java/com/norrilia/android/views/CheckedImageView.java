package com.norrilia.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The check image of a read-only task row (row_checklist_item); tapping it offers to customize
 * the template.
 */
public class CheckedImageView extends ImageView {

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
