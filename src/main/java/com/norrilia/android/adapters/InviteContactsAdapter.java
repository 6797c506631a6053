/*
 * Shows contacts for the InviteContacts activity with a search over name and email. original keeps
 * the full list while contacts holds the rows on screen; setContacts fills both, addContact and
 * removeContact change both, and MyFilter builds a fresh contacts list from original for each
 * query. Row taps and the remove icon call back into the activity by position, so positions refer
 * to the list on screen. Checklist contacts show a check mark and an approve or pending label, and
 * their remove icon is hidden while main.fromAssign is set.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Contact;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class InviteContactsAdapter extends BaseAdapter implements Filterable{

	InviteContacts main;
	/**
	 * The rows on screen: the full list, or the latest filter result.
	 */
	ArrayList<Contact> contacts;
	/**
	 * The unfiltered list that each search runs over.
	 */
	ArrayList<Contact> original;
	MyFilter filter;

	public InviteContactsAdapter(InviteContacts context){
		contacts=new ArrayList<Contact>();
		original=new ArrayList<Contact>();
		main=context;
		filter=new MyFilter();		
	}

	@Override
	public int getCount() {
		// contacts turns null when a filter publishes no values, as with a null query, and the
		// list then shows nothing.
		return contacts!=null ? contacts.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	class ViewHolder{ 
		TextView name,email,pending;
		SimpleDraweeView image;
		ImageView friendCheck,remove;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		final ViewHolder holder;
		
		if(row==null){
			row=newView(position,parent);
			
			holder=new ViewHolder(); 
			holder.name=(TextView)row.findViewById(R.id.name);
			holder.email=(TextView)row.findViewById(R.id.email);
			holder.image = (SimpleDraweeView) row.findViewById(R.id.image);
			holder.friendCheck = (ImageView) row.findViewById(R.id.friendCheck);
			holder.remove = (ImageView) row.findViewById(R.id.remove);
			holder.pending =(TextView) row.findViewById(R.id.pending);

			row.setTag(holder);
		}else{
			holder=(ViewHolder) row.getTag();
		}
		
		Contact contact=contacts.get(position);
		
		holder.name.setText(contact.getName());
		holder.email.setText(contact.getEmail());
		
		// Set on each bind so a recycled row does not keep the previous contact's avatar.
		holder.image.setImageURI(contact.getAvatar());
		// Only checklist contacts may show the check, the remove icon and the pending label; other
		// contacts hide all three.
		if (contact.isChecklistContact()){
			holder.friendCheck.setVisibility(View.VISIBLE);
			if (main.fromAssign)
				holder.remove.setVisibility(View.GONE);
			else
				holder.remove.setVisibility(View.VISIBLE);
			
			if (contact.isPending()){
				// A pending contact who is the inviter gets the approve text, any other pending
				// contact the pending text.
				if(contact.isInviter())
					holder.pending.setText(R.string.page_contacts_approve);
				else
					holder.pending.setText(R.string.page_contacts_pending);

				holder.pending.setVisibility(View.VISIBLE);
			}
			else
				holder.pending.setVisibility(View.GONE);

		}
		else{
			holder.friendCheck.setVisibility(View.GONE);
			holder.remove.setVisibility(View.GONE);
			holder.pending.setVisibility(View.GONE);
		}
			
		// Reattached on each bind so the listeners carry this row's current position.
		holder.remove.setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {	
				main.removeContact(position);
			}				
		});
		row.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {	
				main.contactClicked(position);			
			}
		});
		
		return row;
	}

	private View newView(int position,ViewGroup parent) {
		return main.getLayoutInflater().inflate(R.layout.row_contacts_invite,parent,false);
	}

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	/**
	 * A null list leaves contacts and original unchanged. Otherwise original gets its own copy of
	 * the list, so a contact added to or removed from both lists is changed once in each.
	 */
	public void setContacts(ArrayList<Contact> mContacts) {
		if(mContacts!=null)
			contacts = mContacts;

		if(mContacts!=null)
			original = new ArrayList<Contact>(mContacts);

		notifyDataSetChanged();
	}

	public void updateContact(int position, boolean isChecklistContact, boolean isMerged) {
		if(contacts!=null){
			// Changes the contact object itself, which original holds too, so the change survives
			// the next search.
			contacts.get(position).setMerged(isMerged);
			contacts.get(position).setChecklistContact(isChecklistContact);
			notifyDataSetChanged();
		}
	}
	public void removeContact(int position) {
		// Removed from the searched list too, so the next search does not bring it back.
		if(contacts!=null)
			original.remove(contacts.remove(position));
		notifyDataSetChanged();
	}

	public void addContact(Contact contact) {
		// While a filter has left contacts null, a new contact goes only into original and shows
		// up after the next search.
		if(contacts!=null)
			contacts.add(contact);
		
		if(original!=null)
			original.add(contact);
		
		notifyDataSetChanged();
	}
	public Contact getContact(int position) {
		return contacts==null ? null: contacts.get(position);
	}

	public void filterContacts(String query) {
		// Filter runs the search on a worker thread and publishes on the UI thread, so contacts
		// changes after this returns.
		getFilter().filter(query);
	}

	private class MyFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults oReturn = new FilterResults();
			ArrayList<Contact> results = new ArrayList<Contact>();

			// A null constraint leaves values null and count 0, which publishResults turns into a
			// null contacts list.
			if(constraint!=null){
				String tobeChecked=constraint.toString().toLowerCase();
				if(original!=null && original.size() > 0){
					for(final Contact contact : original) {
						String name=contact.getName();
						if(name!=null)
							name=name.toLowerCase();

						String email=contact.getEmail();
						if(email!=null)
							email=email.toLowerCase();

						if((name!=null && name.contains(tobeChecked)) || (email!=null && email.contains(tobeChecked)))
							results.add(contact);
					}
				}
				oReturn.values = results;
				oReturn.count  = results.size();
			}
			return oReturn;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The on-screen list becomes the result list, a new list apart from original, so later
			// edits to contacts alone leave original unchanged.
			contacts = (ArrayList<Contact>) results.values;
			notifyDataSetChanged();
		} 
	}
	

}
