package com.norrilia.android.views.multi;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the list rows that take part in multi-selection. MultiSelector tracks a holder once the
 * adapter binds it and calls setSelectable and setActivated on it; rows that show the selection
 * differently override these two.
 */
public class SwappingHolder extends RecyclerView.ViewHolder {

    public SwappingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
    }

    /**
     * A row that is never selectable, such as a header.
     */
    public SwappingHolder(View itemView) {
        this(itemView, null);
    }

    public void setSelectable(boolean isSelectable) {
    }

    public void setActivated(boolean isActivated) {
        itemView.setActivated(isActivated);
    }
}
