/*
 * Shows three buttons that run the adapter's current search text on a search service. A tap picks
 * a URL template by button id, inserts the encoded search text, logs the choice together with that
 * text and navigates. Binding does nothing, since the row does not depend on its position.
 */
package com.norrilia.android.views.viewHolders;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.norrilia.android.adapters.WizardAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Campaign;

public class WizardDefaultViewHolder extends WizardBaseViewHolder implements View.OnClickListener {

    public View rowView;
    public ImageButton google;
    public ImageButton bing;
    public ImageButton duckduckgo;
    Campaign campaign;

    public WizardDefaultViewHolder(WizardAdapter adapter, final View rowView) {
        super(rowView);

        this.adapter = adapter;
        this.rowView = rowView;
        google = (ImageButton) rowView.findViewById(R.id.google);
        bing = (ImageButton) rowView.findViewById(R.id.bing);
        duckduckgo = (ImageButton) rowView.findViewById(R.id.duckduckgo);

        google.setOnClickListener(this);
        bing.setOnClickListener(this);
        duckduckgo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String url = null;
        String action = null;

        if (v.getId() == R.id.duckduckgo) {
            url = String.format("https://duckduckgo.com/?q=%s", Uri.encode(adapter.main.search));
            action = "duckduckgo";
        }
        else if (v.getId() == R.id.bing) {
            url = String.format("https://www.bing.com/search?q=%s", Uri.encode(adapter.main.search));
            action = "bing";
        }
        else if (v.getId() == R.id.google) {
            // The google button builds a URL on a different host and passes the text as a wizard
            // parameter instead of q.
            url = String.format("https://checklist-app.example/search-mobile?wizard=%s", Uri.encode(adapter.main.search));
            action = "google";
        }

        ChecklistLogger.event(adapter.main.context, "wizard", action, adapter.main.search, null);
        navigateTo(url);
    }

    /**
     * Left empty because the buttons and their URLs do not vary by position.
     */
    public void onBindViewHolder(int position) {
    }
}
