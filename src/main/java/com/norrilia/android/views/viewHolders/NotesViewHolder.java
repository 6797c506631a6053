/*
 * Holder for the notes row of the current task: binding renders the task notes as HTML with line
 * breaks and makes the links in them tappable. A tap on the notes text clears the main object's
 * cursor and calls clickedNotes.
 */
package com.norrilia.android.views.viewHolders;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.views.multi.SwappingHolder;

public class NotesViewHolder
	extends SwappingHolder
	implements BaseViewHolder, View.OnClickListener {

    public LinearLayout row;
	public TextView notesView;
	ChecklistBaseAdapter adapter;

    public NotesViewHolder(ChecklistBaseAdapter adapter, View view) {
		super(view);

    	this.adapter = adapter;

        this.row = (LinearLayout) view;
        this.notesView = (TextView) row.findViewById(R.id.notesView);
        this.notesView.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View v) {
		//~ reset cursor
		adapter.main.cursor = -1;
		
		//clicked on child notes
		adapter.main.clickedNotes();
	}

	@Override
	public void onBindViewHolder(int position) {
        // Newlines become <br/> because Html.fromHtml collapses raw line breaks; "a\nb" shows as
        // two lines.
        String txtNotes = adapter.main.currentTask.getNotes().replace("\n", "<br/>");
        this.notesView.setText(Html.fromHtml(txtNotes));
        // LinkMovementMethod is what makes links produced by fromHtml respond to taps.
        this.notesView.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
