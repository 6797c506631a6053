/*
 * Shows one search hit per row from the adapter's cursor. On bind the title is read from column 1;
 * on click the id is read from column 0 and handed to openSearch on the adapter's context. Clicks
 * on the row and on its name go to the same handler.
 */
package com.norrilia.android.views.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.SearchResultsAdapter;
import com.norrilia.android.base.R;

public class SearchViewHolder extends RecyclerView.ViewHolder implements BaseViewHolder,

        View.OnClickListener {
    public LinearLayout row;

    public TextView name;

    SearchResultsAdapter adapter;

    public SearchViewHolder(SearchResultsAdapter adapter, View rowView) {
        super(rowView);

        this.adapter = adapter;

        row = (LinearLayout) rowView;
        name = (TextView) rowView.findViewById(R.id.name);

        row.setOnClickListener(this);
        name.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        boolean moved;
        // When the holder has no position, getAdapterPosition gives -1, moveToPosition returns
        // false and the click does nothing.
        int position = this.getAdapterPosition();
        moved = adapter.cursor.moveToPosition(position);

        if (moved) {
            final long taskId = adapter.cursor.getInt(0);
            adapter.context.openSearch(taskId);
        }
    }

    @Override
    public void onBindViewHolder(final int position) {

        boolean moved;
        // A missing, null or closed cursor leaves the row's previous title in place.
        if (adapter != null && adapter.cursor != null && !adapter.cursor.isClosed()) {

            moved = adapter.cursor.moveToPosition(position);
            if (moved) {
                final String title = adapter.cursor.getString(1);
                name.setText(title);
            }
        }
    }
}
