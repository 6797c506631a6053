/*
 * Adds a spacer ImageView whose width, set by updateLevel, pushes the row content to the right.
 */
package com.norrilia.android.player.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.norrilia.android.player.PlayActivity;

public abstract class QBasePlayerViewHolder extends PlayerViewHolder {

    ImageView level;


    public QBasePlayerViewHolder(PlayActivity context, View itemView) {
        super(context, itemView);
        level = (ImageView)itemView.findViewById(R.id.level);
    }

    // indents the row according to the task's nesting level
    protected void updateLevel(Task task) {
        // The width is 35 per level times PlayActivity.scale, rounded; e.g. level 2 at scale 1.5
        // gives 105, and level 0 gives zero width. The spacer keeps its current height.
        int width = Math.round(35*PlayActivity.scale*task.getLevel());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,level.getHeight());
        level.setLayoutParams(layoutParams);
    }

}
