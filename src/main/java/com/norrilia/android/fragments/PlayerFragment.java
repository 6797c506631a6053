/*
 * Shows one task of a checklist run: its name, and its notes behind a button that toggles them. It
 * also passes the run's result to the host activity as OK, NOK and notes selections. The host must
 * implement PlayActivityFragment, which onAttach enforces; updateContent runs from
 * onActivityCreated, after the views exist and the listener is set.
 */
package com.norrilia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.RunTask;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;

public class PlayerFragment extends Fragment implements View.OnClickListener {


    public BaseActivity context;
    public PlayActivityFragment mListener;


    TextView txtName;
    Button txtLabelNotes;
    TextView txtNotes;

    Task task;
    RunTask runTask;


    boolean openTasks = false;


    public PlayerFragment() {
    }

    /**
     * Values are set straight into fields rather than arguments; openTasks decides whether the
     * notes start expanded.
     */
    public static PlayerFragment newInstance(Task task, RunTask runTask, boolean openTasks) {
        PlayerFragment fragment = new PlayerFragment();

        fragment.task = task;
        fragment.runTask = runTask;
        fragment.openTasks = openTasks;
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (BaseActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_player, container, false);

        txtName = (TextView) view.findViewById(R.id.name);

        txtLabelNotes = (Button) view.findViewById(R.id.labelNotes);
        txtLabelNotes.setOnClickListener(this);
        txtNotes = (TextView) view.findViewById(R.id.notes);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateContent();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host gets a ClassCastException, so the fragment cannot attach to it.
        if (context instanceof PlayActivityFragment) {
            mListener = (PlayActivityFragment) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PlayActivityFragment");
        }

    }

    private void updateContent() {
        // With no task, nothing is filled in and the listener is not called.
        if (task != null) {

            txtName.setText(task.getName());

            // Empty notes hide both the button and the text; otherwise the button shows, and the
            // text shows only when openTasks is true.
            if (StringUtils.isEmpty(task.getNotes())) {
                txtLabelNotes.setVisibility(View.GONE);
                txtNotes.setVisibility(View.GONE);
            } else {

                txtLabelNotes.setVisibility(View.VISIBLE);
                txtNotes.setText(task.getNotes());

                if (openTasks)
                    txtNotes.setVisibility(View.VISIBLE);
                else
                    txtNotes.setVisibility(View.GONE);

            }

            // Result 0 selects OK and -1 selects NOK; any other result, or no run task, clears
            // both. Notes are marked selected only when the run task has non-empty notes.
            if (runTask != null && runTask.getResult() == 0)
                mListener.setOKSelected(true);
            else
                mListener.setOKSelected(false);

            if (runTask != null && runTask.getResult() == -1)
                mListener.setNOKSelected(true);
            else
                mListener.setNOKSelected(false);

            if (runTask != null && !StringUtils.isEmpty(runTask.getNotes()))
                mListener.setNotesSelected(true);
            else
                mListener.setNotesSelected(false);

        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switchMenu(id);
    }


    private boolean switchMenu(int id) {
        // Returns whether the id was handled; onClick ignores the value.
        boolean isToggled = true;

        if (id == R.id.labelNotes)
            toggleNotes();
        else
            isToggled = false;

        return isToggled;
    }


    private void toggleNotes() {
        ChecklistLogger.event(context, "player", "play", "toggle-notes", null);

        txtNotes.setVisibility(txtNotes.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }


    public interface PlayActivityFragment {
        void setNotesSelected(boolean selected);
        void setOKSelected(boolean selected);
        void setNOKSelected(boolean selected);
    }
}
