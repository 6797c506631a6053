/*
 * Supplies task-name suggestions to an autocomplete text field. The filter's performFiltering
 * passes the typed text to autocomplete, which runs the AutoComplete command only when the user's
 * language is English and turns each result into its name. publishResults then replaces resultList
 * and notifies the view. getCount and getItem read resultList rather than the ArrayAdapter's own
 * storage.
 */
package com.norrilia.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.norrilia.android.api.commands.task.AutoComplete;
import com.norrilia.android.api.parsers.models.AutoCompleteJSON;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TasksAutoCompleteAdapter extends ArrayAdapter<String> implements
		Filterable {

	private List<String> resultList;

	private Context context;
	/**
	 * Read once in the constructor, so a later language change is seen only by a new adapter.
	 */
	private String selectedLanguageCode = null;

	public TasksAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		this.selectedLanguageCode = User.getUserLanguage(context);
	}

	@Override
	public int getCount() {
		return resultList == null ? 0 : resultList.size();
	}

	@Override
	public String getItem(int index) {
		// An index past the end returns the last suggestion: with three results, index 5 gives the
		// item at index 2.
		if (resultList == null || resultList.size() == 0) {
			return null;
		} else if (index < resultList.size()) {
			return resultList.get(index);
		} else {
			return resultList.get(resultList.size() - 1);
		}
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves values null and count zero, so publishResults sets
				// resultList to null and getCount becomes 0.
				if (constraint != null) {

					// Runs on the filter's worker thread. The list travels in the FilterResults,
					// so each run's publishResults gets its own list on the UI thread.
					List<String> found = autocomplete(constraint.toString());
					// Assign the data to the FilterResults
					filterResults.values = found;
					filterResults.count = found.size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				resultList = (List<String>) results.values;
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	private List<String> autocomplete(String text) {
		List<String> result = new ArrayList<String>();

		// Suggestions are only available for English
		if (StringUtils.equals("en", selectedLanguageCode)) {

			AutoComplete command = new AutoComplete(text);
			try {
				// A command that fails or throws yields an empty list, so the dropdown shows
				// nothing rather than an error.
				if (!command.execute(context)) {
					return new ArrayList<String>();
				}
			} catch (IOException e) {
				return new ArrayList<String>();
			}

			List<AutoCompleteJSON> acResults = command.getResult();
			if (acResults == null) {
				result = new ArrayList<String>();
			} else {
				for (AutoCompleteJSON res : acResults) {
					result.add(res.getName());
				}
			}
		}
		return result;
	}

}
