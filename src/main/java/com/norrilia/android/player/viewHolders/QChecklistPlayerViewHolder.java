/*
 * Binds a row whose checkbox cannot be changed by tapping: each tap shows a toast and flips the
 * box back, so the box shows only the status set by updateTask.
 */
package com.norrilia.android.player.viewHolders;

import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.norrilia.android.base.R;
import com.norrilia.android.player.PlayActivity;

public class QChecklistPlayerViewHolder extends PlayerViewHolder {

    public QChecklistPlayerViewHolder(PlayActivity context, View itemView) {
        super(context, itemView);
    }

    public void onBindViewHolder(PlayerViewHolder holder, int position, CursorAdapter mCursorAdapter) {
        updateTask(position, mCursorAdapter);

        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                context.showToast(R.string.page_play_check_on_check);
                check.setChecked(!check.isChecked());
            }
        });
    }
}
