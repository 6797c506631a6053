/*
 * For each child laid out at the moment, skipping GONE ones, onDraw paints the single drawable
 * loaded at construction as a strip across the list's inner width, starting just below the row's
 * bottom margin. The bounds are reset for every row, so one drawable instance serves all rows.
 */
package com.norrilia.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider drawable below each visible row of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public DividerItemDecoration(Context context, @DrawableRes int divider) {
        mDivider = ContextCompat.getDrawable(context, divider);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Left and right follow the list's padding, so the divider spans the content area and not
        // the full width.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // a drawable without a height of its own gets one pixel
        int height = Math.max(mDivider.getIntrinsicHeight(), 1);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the divider with a row that is animating or being dragged.
            // For example, bottom 200, margin 8 and translation -10.4 give a top of 198.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());

            mDivider.setBounds(left, top, right, top + height);
            mDivider.draw(canvas);
        }
    }
}
