/*
 * Feeds a dropdown list from the browse-templates screen's templates list, one row per template
 * showing its name, a line with its user and task counts, its picture and a mobile marker. The
 * filter reports empty results and only triggers a refresh, so the rows reflect whatever
 * main.templates holds at that moment rather than being narrowed by the typed text. Row views are
 * reused through a ViewHolder kept in each view's tag.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.BrowseTemplates;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChecklistAutoCompleteAdapter extends BaseAdapter implements Filterable {

    BrowseTemplates main;
    MyFilter filter;

    public ChecklistAutoCompleteAdapter(BrowseTemplates ctx) {
        this.main = ctx;
        filter = new MyFilter();
    }

    @Override
    public int getCount() {
        // With no templates list yet, the dropdown is empty.
        return main.templates!=null?main.templates.size():0;
    }

    @Override
    public Object getItem(int position) {
        // The item handed out for a row is the template's name, not the Task itself.
        return main.templates.get(position).getName();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = newView(position, parent);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);
            holder.mobile = (ImageView) convertView.findViewById(R.id.mobile);
            convertView.setTag(holder);
        } else {
            // View recycled
            holder = (ViewHolder) convertView.getTag();
        }


        //get template
        Task template = main.templates.get(position);
        holder.name.setText(template.getName());
        // Builds text such as 12, the users label, a period, then 40 and the tasks label, taking
        // both labels from string resources.
        holder.description.setText(String.format("%d %s. %d %s",
                template.getPublicUsersCount(),
                main.getResources().getString(R.string.page_browseTemplates_template_Users),
                template.getPublicTasksCount(),
                main.getResources().getString(R.string.page_browseTemplates_template_Tasks)));
        // A failure to load the picture hides the image rather than failing the whole row. A
        // recycled row may have hidden it for a template without a picture.
        if (!StringUtils.isEmpty(template.getPicture())) {
            try {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageURI(template.getPicture());
            } catch (Exception e) {
                holder.image.setVisibility(View.GONE);
            }
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // Both branches set visibility because a recycled row may still carry the previous
        // template's state.
        if (template.isMobileFriendly()) {
            holder.mobile.setVisibility(View.VISIBLE);
        }else {
            holder.mobile.setVisibility(View.GONE);
        }

        return convertView;
    }

    private View newView(int position, ViewGroup parent){
        return main.getLayoutInflater().inflate(R.layout.row_autocomplete_checklist, parent, false);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class MyFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's child views so that a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        TextView name, description;
        SimpleDraweeView image;
        ImageView mobile;
    }

}
