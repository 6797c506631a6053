/*
 * Base holder for player list rows. The constructor looks up the shared views once, and subclasses
 * call updateTask first when binding to fill them from the task at a cursor position. Each row
 * shows a title, a completion checkbox and two notes sections that collapse when empty. Tapping
 * the toggler or the second notes section asks PlayActivity to open its notes dialog for that
 * task.
 */
package com.norrilia.android.player.viewHolders;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.norrilia.android.player.PlayActivity;
import com.norrilia.android.utils.StringUtils;

public abstract class PlayerViewHolder extends RecyclerView.ViewHolder {
    /**
     * Id of the task last bound here; it is null until updateTask runs, and every bind overwrites
     * it because holders are recycled.
     */
    Long taskId;
    LinearLayout row;
    LinearLayout mainLayout;
    TextView name;
    AppCompatCheckBox check;
    ImageButton notesToggler;
    LinearLayout notesLayout;
    TextView notes;
    LinearLayout aNotesLayout;
    TextView aNotes;

    PlayActivity context;

    public PlayerViewHolder(PlayActivity context, View itemView) {
        super(itemView);

        this.taskId = null;
        this.context = context;

        row = (LinearLayout) itemView;
        mainLayout = (LinearLayout)row.findViewById(R.id.mainLayout);
        name = (TextView) mainLayout.findViewById(R.id.title);
        check = (AppCompatCheckBox) mainLayout.findViewById(R.id.check);
        notesToggler = (ImageButton)mainLayout.findViewById(R.id.notesToggler);
        notesLayout = (LinearLayout) row.findViewById(R.id.notesLayout);
        notes = (TextView)notesLayout.findViewById(R.id.notes);
        aNotesLayout = (LinearLayout)row.findViewById(R.id.aNotesLayout);
        aNotes = (TextView)aNotesLayout.findViewById(R.id.aNotes);
    }

    @NonNull
    protected Task updateTask(int position, CursorAdapter mCursorAdapter) {
        // getItem moves the adapter's cursor to this position, so TaskDAO reads this row, and
        // QCheckPlayerViewHolder.isNextChild later steps on from it.
        Cursor cursor = (Cursor)mCursorAdapter.getItem(position);
        Task task = TaskDAO.getPlay(cursor);
        this.taskId = task.getId();

        name.setText(task.getName());
        // Only a completed task shows as checked.
        check.setChecked(Task.STATUS_COMPLETED == task.getStatus());
        final String currentANotes;
        // Each empty section also has its text cleared, so a recycled row never keeps notes from
        // another task.
        if(StringUtils.isEmpty(task.getNotes())){
            notes.setText("");
            notesLayout.setVisibility(View.GONE);
        } else {
            notes.setText(task.getNotes());
            notesLayout.setVisibility(View.VISIBLE);
        }
        currentANotes = task.getANotes();
        final long taskId = task.getId();

        if(StringUtils.isEmpty(currentANotes)){
            aNotes.setText("");
            aNotesLayout.setVisibility(View.GONE);
        }else {
            aNotes.setText(task.getANotes());
            aNotesLayout.setVisibility(View.VISIBLE);
        }
        // Both listeners capture this bind's id and notes, so the dialog opens with the notes as
        // they were when bound; the next bind replaces them.
        notesToggler.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                context.openANotesDialog(taskId, currentANotes);
            }
        });
        aNotesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                context.openANotesDialog(taskId, currentANotes);
            }
        });
        return task;
    }

}
