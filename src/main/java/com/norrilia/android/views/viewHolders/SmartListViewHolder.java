/*
 * Renders one entry of the adapter's header list (icon, title, and a counter or close button) and
 * turns taps into commands for the adapter's main. Binding stores the SmartlistItem in data, and
 * onClick relies on it to pick the id to send, so a click needs a prior bind.
 */
package com.norrilia.android.views.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.views.SmartlistItem;

public class SmartListViewHolder extends RecyclerView.ViewHolder implements BaseViewHolder,

        View.OnClickListener {

    public LinearLayout row;

    public ImageView icon;

    public TextView title;

    public TextView counter;

    public ImageView close;

    ChecklistBaseAdapter adapter;

    public SmartlistItem data;

    public SmartListViewHolder(ChecklistBaseAdapter adapter, View rowView) {
        super(rowView);

        this.adapter = adapter;

        row = (LinearLayout) rowView;
        icon = (ImageView) rowView.findViewById(R.id.icon);
        title = (TextView) rowView.findViewById(R.id.title);
        counter = (TextView) rowView.findViewById(R.id.counter);
        close = (ImageView) rowView.findViewById(R.id.close);

        row.setOnClickListener(this);
        icon.setOnClickListener(this);
        title.setOnClickListener(this);
        counter.setOnClickListener(this);
        close.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The tapped row's position is recorded on main first, so the command run next can tell
        // which entry it came from.
        adapter.main.cursor = this.getAdapterPosition();
        // The close icon sends the item's closeId; every other part of the row sends its id.
        if (view.getId() == R.id.close) {
            adapter.main.switchCommand(data.closeId);
        } else {
            adapter.main.switchCommand(data.id);
        }
    }

    @Override
    public void onBindViewHolder(final int position) {
        data = adapter.mHeaderViews.get(position);
        // The row's view id becomes the item's id.
        row.setId(data.id);

        icon.setImageResource(data.icon);

        title.setText(data.title);
        // A positive counter is shown as a number and hides close; -2 hides the counter and shows
        // close; any other value, such as 0, hides both.
        if (data.counter > 0) {
            counter.setText(Integer.toString(data.counter));
            counter.setVisibility(View.VISIBLE);
            close.setVisibility(View.GONE);
        } else {
            counter.setVisibility(View.GONE);
            // -2 marks an item that can be closed
            if (data.counter == -2) {
                close.setVisibility(View.VISIBLE);
            } else {
                close.setVisibility(View.GONE);
            }
        }
    }
}
