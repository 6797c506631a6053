/*
 * Binds a header-list entry by giving the row that item's id; the icon and title views are not
 * filled during binding. Any tap on the row, icon or title sends the templates menu command to the
 * adapter's main, whatever item was bound.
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

public class TemplatesViewHolder extends RecyclerView.ViewHolder implements BaseViewHolder,

        View.OnClickListener {
    public LinearLayout row;

    public ImageView icon;

    public TextView title;

    ChecklistBaseAdapter adapter;

    public SmartlistItem data;

    public TemplatesViewHolder(ChecklistBaseAdapter adapter, View rowView) {
        super(rowView);

        this.adapter = adapter;

        row = (LinearLayout) rowView;
        icon = (ImageView) rowView.findViewById(R.id.icon);
        title = (TextView) rowView.findViewById(R.id.title);

        row.setOnClickListener(this);
        icon.setOnClickListener(this);
        title.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The tapped view and the bound item play no part; each tap sends the same command.
        adapter.main.switchCommand(R.id.menu_templates);
    }

    @Override
    public void onBindViewHolder(final int position) {
        // The item is kept in data, but onClick does not read it.
        data = adapter.mHeaderViews.get(position);
        row.setId(data.id);
    }
}
