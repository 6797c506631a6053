/*
 * Binds a checkbox row whose tap sets the task's answer through PlayActivity.updateAnswer, unless
 * the next cursor row is a child of this task; in that case a toast is shown and the tap is
 * undone.
 */
package com.norrilia.android.player.viewHolders;

import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.norrilia.android.player.PlayActivity;

public class QCheckPlayerViewHolder extends QBasePlayerViewHolder {

    public QCheckPlayerViewHolder(PlayActivity context, View itemView) {
        super(context, itemView);
    }

    public void onBindViewHolder(PlayerViewHolder holder, int position, final CursorAdapter mCursorAdapter) {
        Task task = updateTask(position, mCursorAdapter);
        final boolean isNextChild = isNextChild(task.getId(), mCursorAdapter);
        updateLevel(task);

        final long taskId = task.getId();
        // A completed task toggles to "" (unchecked), anything else to "x".
        final String nextStatusSelected = (task.getStatus() == Task.STATUS_COMPLETED) ? "" : "x";

        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNextChild) {
                    context.showToast(R.string.page_play_check_on_check);
                    // The box has already flipped on the tap, so setting it to the opposite of its
                    // state restores what it showed before.
                    check.setChecked(!check.isChecked());
                } else {
                    context.updateAnswer(taskId, nextStatusSelected);
                }

            }
        });
    }

    protected boolean isNextChild(long currentTaskId, CursorAdapter mCursorAdapter) {
        boolean next = true;

        Cursor cursor = mCursorAdapter.getCursor();
        if (cursor != null) {
            // The cursor still sits on this row from updateTask, so moveToNext reads the following
            // row. On the last row the result is false, and with no cursor it stays true.
            if (cursor.moveToNext()) {
                Long nextParentId = cursor.getLong(cursor.getColumnIndex("parentId"));
                next = (nextParentId == currentTaskId);
            } else {
                next = false;
            }

        }

        return next;
    }
}
