/*
 * Lists the subtasks of one template task as a read-only checklist. setTask supplies the parent
 * task and refreshes the list; until then the count is zero. Tapping the check area, or a row with
 * no subtasks or notes, asks in a dialog whether to customize the template and on OK calls the
 * activity's customize. Tapping a row that has content opens another Template activity on that
 * subtask.
 */
package com.norrilia.android.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.activities.Template;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.CheckedImageView;

public class TemplateAdapter extends BaseAdapter {
	Template context;
	Task parentTask = null;

	public TemplateAdapter(Template ctx) {
		this.context = ctx;
	}

	public int getCount() {
		 return parentTask != null ? parentTask.getSubTasksSize() : 0;
	}

	/**
	 * Items are not exposed here; getView and showSubtasks read the subtask straight from
	 * parentTask by position, and every id is 0.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holds the row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder {
		RelativeLayout checkLayout;

		ImageView check;
		TextView title;
		Button more;
		RelativeLayout moreLayout;
		ImageView importanceIndicator;

	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A new row is inflated and its views are looked up once; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			convertView = newView(position, parent);

			holder = new ViewHolder();

			holder.checkLayout = (RelativeLayout) convertView
					.findViewById(R.id.checkLayout);
			holder.check = (CheckedImageView) convertView
					.findViewById(R.id.check);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.more = (Button) convertView.findViewById(R.id.more);
			holder.moreLayout = (RelativeLayout) convertView
					.findViewById(R.id.moreLayout);
			holder.importanceIndicator = (ImageView) convertView
					.findViewById(R.id.important);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Task item = parentTask.getSubTaskAtPosition(position);

		holder.title.setText(item.getName());

		// A subtask with children or notes is shown in bold, and a tap on it opens that subtask
		// instead of asking to customize.
		boolean hasContent = item.getSubTasks().size() > 0 || item.hasNotes();

		if (hasContent) {
			holder.title.setTypeface(null, Typeface.BOLD);
		} else {
			holder.title.setTypeface(null, Typeface.NORMAL);
		}
		if (item.isImportant()) {

			holder.importanceIndicator.setBackgroundColor(Color.rgb(234, 111, 114));

		} else {
			holder.importanceIndicator.setBackgroundColor(Color.rgb(196, 214, 229));
		}

		// These are set on every bind, so a recycled row keeps no state from the row it showed
		// before.
		holder.moreLayout.setVisibility(View.GONE);

		convertView.setBackgroundColor(Color.WHITE);

		// Listeners are replaced on every bind so that they capture this row's position and
		// hasContent.
		holder.checkLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				offerCustomize();

			}
		});

		holder.check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				offerCustomize();
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hasContent) {
					showSubtasks(position);
				} else {
					offerCustomize();
				}

			}
		});

		return convertView;

	}

	private void offerCustomize() {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(context.getResources().getString(
				R.string.page_template_confirmCustomize_title));
		alert.setMessage(context.getResources().getString(
				R.string.page_template_confirmCustomize_message));

		alert.setNegativeButton(
				context.getResources().getString(R.string.common_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		// Only the OK button hands over to the activity; cancel only dismisses the dialog.
		alert.setPositiveButton(
				context.getResources().getString(R.string.common_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						context.customize();

					}
				});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private View newView(int position, ViewGroup parent) {

		View view = context.getLayoutInflater().inflate(
				R.layout.row_checklist_item, parent, false);

		return view;
	}

	public void showSubtasks(int position) {

		// The subtask travels as an intent extra, so Task is passed as a Serializable or
		// Parcelable. The new Template receives the same templateId.
		Intent i = new Intent(context, Template.class);
		i.putExtra("task", parentTask.getSubTaskAtPosition(position));
		i.putExtra("templateId", context.templateId);
		context.startActivity(i);
		context.transitionInto();
	}

	/**
	 * Rows appear only after this call; passing null empties the list again because getCount
	 * checks for null.
	 */
	public void setTask(Task t) {
		parentTask = t;

		notifyDataSetChanged();
	}

}
