/*
 * Adapts a task cursor to a RecyclerView, using a support CursorAdapter only to hold the cursor,
 * count its rows and move it to a position. Each position's view type is read from its row by
 * TaskDAO.getQType. That type picks the row layout and view holder, and binding is handed to the
 * holder together with the CursorAdapter.
 */
package com.norrilia.android.player;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.norrilia.android.player.viewHolders.PlayerViewHolder;
import com.norrilia.android.player.viewHolders.QCheckPlayerViewHolder;
import com.norrilia.android.player.viewHolders.QChecklistPlayerViewHolder;
import com.norrilia.android.player.viewHolders.QChoicePlayerViewHolder;

class PlayAdapter extends RecyclerView.Adapter<PlayerViewHolder> {

    PlayActivity mContext;

    /**
     * Its newView and bindView are never reached through this class, which only uses its cursor
     * handling.
     */
    CursorAdapter mCursorAdapter;

    public PlayAdapter(PlayActivity context, Cursor cursor) {
        this.mContext = context;
        mCursorAdapter = new CursorAdapter(mContext, cursor, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return null;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
            }

        };
    }

    /**
     * Replaces and closes the old cursor, then redraws every row, since a cursor swap reports no
     * per-row changes; passing null empties the list.
     */
    public void changeCursor(Cursor newCursor) {
        mCursorAdapter.changeCursor(newCursor);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero while there is no cursor.
        return mCursorAdapter.getCount();
    }

    @Override
    public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from TaskDAO.getQType: every value other than the checklist and choice
        // types builds a check row.
        switch(viewType) {
            case Task.QTYPE_CHECKLIST_ENUM: {
                return new QChecklistPlayerViewHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.row_q_checklist, parent, false));
            }
            case Task.QTYPE_CHOICE_ENUM: {
                return new QChoicePlayerViewHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.row_q_choice, parent, false));
            }
            default: {
                return new QCheckPlayerViewHolder(mContext, LayoutInflater.from(parent.getContext()).inflate(R.layout.row_q_check, parent, false));
            }

        }
    }

    /**
     * Holders get the position and the CursorAdapter, and each reads its own row from it.
     */
    @Override
    public void onBindViewHolder(PlayerViewHolder holder, int position) {

        // A type other than these three gets a check holder in onCreateViewHolder but is left
        // unbound here.
        switch (holder.getItemViewType()) {
            case Task.QTYPE_CHECKLIST_ENUM: {
                QChecklistPlayerViewHolder h = (QChecklistPlayerViewHolder) holder;
                h.onBindViewHolder(holder, position, mCursorAdapter);
                break;
            }
            case Task.QTYPE_CHECK_ENUM: {
                QCheckPlayerViewHolder h = (QCheckPlayerViewHolder) holder;
                h.onBindViewHolder(holder, position, mCursorAdapter);
                break;
            }
            case Task.QTYPE_CHOICE_ENUM: {
                QChoicePlayerViewHolder h = (QChoicePlayerViewHolder) holder;
                h.onBindViewHolder(holder, position, mCursorAdapter);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the shared cursor to this position, so the type is read from that row.
        Cursor cursor = (Cursor)mCursorAdapter.getItem(position);
        return TaskDAO.getQType(cursor);
    }
}
