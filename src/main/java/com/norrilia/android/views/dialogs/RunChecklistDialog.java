package com.norrilia.android.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.CopyPasteActionMode;

/**
 * Dialog asking to run a checklist, with a run name field prefilled from setRunChecklist. Run
 * passes the task id and the edited name to the listener.
 */
public class RunChecklistDialog extends DialogFragment {
	public static final String RUN_CHECKLIST_DIALOG = "RunChecklistDialog";
	
	public interface RunChecklistDialogListener {
		void onRunClick(String taskId, String name);
	}

	EditText text;
	String txt;
	ImageButton help;
	Button tryPro;
	BaseActivity context;
	
	RunChecklistDialogListener mListener;

	String taskId;
	
	/**
	 * Call this before the dialog is created. txt fills the name field, and context is used by
	 * the help and pro buttons. A dialog the system recreated keeps the id in its saved state
	 * (the name field keeps its own text) and takes its activity as context.
	 */
	public void setRunChecklist(BaseActivity context, String id, String txt) {
		this.context = context;
		this.txt = txt;
		this.taskId = id;
	}

	public void setListener(RunChecklistDialogListener listener) {
		this.mListener = listener;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("taskId", taskId);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After a rotation or a process restore the system recreates the dialog without calling
		// setRunChecklist.
		if (savedInstanceState != null) {
			context = (BaseActivity) getActivity();
			taskId = savedInstanceState.getString("taskId");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setPositiveButton(R.string.menu_run, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// With no listener set, Run only closes the dialog.
						if (mListener != null) {
							mListener.onRunClick(taskId, text.getText().toString());
						}
					}
				});

		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_run_checklist, null);
		this.text = (EditText) view.findViewById(R.id.text);
		this.text.setText(this.txt);
		this.text.setCustomSelectionActionModeCallback(new CopyPasteActionMode());

		builder.setView(view);

		final AlertDialog dialog = builder.create();
		dialog.show();
		
		this.text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
				     // Forces the soft keyboard open each time the name field gains focus.
				     dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}				
			}
		});
		
		this.help = (ImageButton) view.findViewById(R.id.menu_help);
		this.help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//~ track
				ChecklistLogger.event(context, "help", "run-checklist", null, null);
				
				String url = "https://support.example/knowledgebase/articles/1839220";
				String title = getResources().getString(R.string.page_faq_title);
				
				//~ navigate
				if (isAdded()) OpenBrowser.navigateTo(context, url, title);
			}
		});
		
		this.tryPro = (Button) view.findViewById(R.id.tryPro);
		this.tryPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//~ track
				ChecklistLogger.event(context, "help", "run-checklist", null, null);

				String url = "https://support.example/knowledgebase/articles/1828954";
				String title = getResources().getString(R.string.page_faq_title);
				
				//~ navigate
				if (isAdded()) OpenBrowser.navigateTo(context, url, title);
			}
		});
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copy the current window attributes so that only the width changes.
		lp.copyFrom(dialog.getWindow().getAttributes());
		// Dialog width is 90% of the screen width, e.g. 1080 px gives 972 px.
		lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
		
	    dialog.getWindow().setAttributes(lp);
	    
	    // Puts the cursor after the prefilled text, e.g. at offset 12 for a 12-character name.
	    this.text.setSelection(this.text.getText().length());

		return dialog;
	}
	
}
