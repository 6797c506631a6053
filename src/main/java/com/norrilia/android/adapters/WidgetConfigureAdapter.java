/*
 * Feeds the widget-configuration list: a fixed block of smart lists followed by the user's
 * checklists from the WidgetConfigure activity. Smart lists are built on the fly as temporary Task
 * objects named by ChecklistWidgetService, while later positions map onto main.checklists. Each
 * row gets its icon by position and, when tapped, reports that position back to the activity
 * through selectChecklist.
 */
package com.norrilia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.WidgetConfigure;
import com.norrilia.android.app.widget.ChecklistWidgetService;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;

public class WidgetConfigureAdapter extends BaseAdapter {
	private final WidgetConfigure main;

	/**
	 * Number of fixed smart lists shown before the checklists.
	 * This number plus the checklists is how many items will be in the adapter.
	 */
	public static final int SMART_LISTS_COUNT = 5;

	public WidgetConfigureAdapter(WidgetConfigure context) {
		main = context;
	}

	@Override
	public int getCount() {
		// With three checklists the count is 3 + 5 = 8; with no checklist list it is just the five
		// smart lists.
		return (main != null && main.checklists != null ? main.checklists
				.size()
				+ SMART_LISTS_COUNT : SMART_LISTS_COUNT);
	}

	@Override
	public Task getItem(int position) {
		// Positions 0 to 4 yield a new Task carrying the smart list's title and its index as
		// position. With five smart lists, position 6 returns checklists.get(1), and any position
		// past the end returns null.
		if (position < SMART_LISTS_COUNT) {
			Task tmp = new Task();
			tmp.setName(ChecklistWidgetService.getSmartlistTitle(position, main));
			tmp.setPosition(position);
			return tmp;
		} else if (main != null && main.checklists != null
				&& (position < main.checklists.size() + SMART_LISTS_COUNT)) {
			return main.checklists.get(position - SMART_LISTS_COUNT);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Each call inflates a fresh row; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) main
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_widget_configure_row,
				parent, false);

		TextView textView = (TextView) rowView.findViewById(R.id.title);
		ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);

		Task checklist = getItem(position);

		if (checklist != null) {

			textView.setText(checklist.getName());

			// The first positions are the smart lists, each with its own icon
			switch (position) {
			case 0:
				iconView.setImageDrawable(main.getTintedDrawable(
						main.getResources(),
						R.drawable.ic_error_outline_black_24dp, R.attr.colorAccent));
				break;
			case 1:
				iconView.setImageDrawable(main.getColorDrawable(
						main.getResources(),
						R.drawable.ic_gps_not_fixed_black_24dp, R.color.gray));
				break;
			case 2:
				iconView.setImageDrawable(main.getColorDrawable(
						main.getResources(),
						R.drawable.ic_today_black_24dp, R.color.gray));
				break;
			case 3:
				iconView.setImageDrawable(main.getColorDrawable(
						main.getResources(),
						R.drawable.ic_restore_black_24dp, R.color.gray));
				break;
			case 4:
				iconView.setImageDrawable(main.getColorDrawable(
						main.getResources(),
						R.drawable.ic_home_black_24dp, R.color.gray));
				break;
			default:
				iconView.setImageDrawable(main.getColorDrawable(
						main.getResources(),
						R.drawable.ic_check_box_outline_blank_black_24dp, R.color.gray));
				break;
			}
		}

		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The raw adapter position is passed, so 0 to 4 stand for smart lists and
				// checklist i arrives as i + 5.
				main.selectChecklist(position);
			}
		});

		return rowView;
	}

}
