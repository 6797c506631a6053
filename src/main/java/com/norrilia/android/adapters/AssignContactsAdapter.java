/*
 * Shows the contacts a checklist is shared with on the ShareChecklist screen. getView inflates a
 * row only when none is recycled and caches its views in a ViewHolder. It then fills in the name,
 * email, avatar and pending label. setContacts replaces the list and removeContact shrinks it, and
 * both refresh the view. A tap on a row's remove icon sends that row's position back to the
 * activity.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.ShareChecklist;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Contact;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * The contacts a checklist is shared with. Row 0 is the logged-in user and has no stop-sharing
 * icon; on the other rows the icon asks ShareChecklist to stop sharing with that contact.
 */
public class AssignContactsAdapter extends BaseAdapter {

	/**
	 * The owning activity; it supplies the layout inflater and receives the stop-sharing request.
	 */
	ShareChecklist main;
	/**
	 * setContacts may set this to null; getCount then gives 0.
	 */
	ArrayList<Contact> contacts;

	public AssignContactsAdapter(ShareChecklist context) {
		contacts = new ArrayList<Contact>();
		main = context;
	}

	@Override
	public int getCount() {
		return contacts != null ? contacts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so every row after a removed contact changes id.
		return position;
	}

	/**
	 * Holds a row's views so that a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView name, email, pending;
		SimpleDraweeView image;
		ImageView friendCheck, remove;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		final ViewHolder holder;

		if (row == null) {
			row = main.getLayoutInflater().inflate(R.layout.row_contacts_invite, parent, false);

			holder = new ViewHolder();
			holder.name = (TextView) row.findViewById(R.id.name);
			holder.email = (TextView) row.findViewById(R.id.email);
			holder.image = (SimpleDraweeView) row.findViewById(R.id.image);
			holder.friendCheck = (ImageView) row.findViewById(R.id.friendCheck);
			holder.remove = (ImageView) row.findViewById(R.id.remove);
			holder.pending = (TextView) row.findViewById(R.id.pending);

			// The tag lets a recycled row give back its holder in the else branch.
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		Contact contact = contacts.get(position);

		holder.name.setText(contact.getName());
		holder.email.setText(contact.getEmail());
		holder.image.setImageURI(contact.getAvatar());
		// The friend check is always hidden in this list.
		holder.friendCheck.setVisibility(View.GONE);

		if (contact.isPending()) {
			holder.pending.setText(R.string.page_contacts_pending);
			holder.pending.setVisibility(View.VISIBLE);
		} else {
			holder.pending.setVisibility(View.GONE);
		}

		// Sharing with oneself cannot be stopped.
		holder.remove.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		// The listener is set again on every bind; a recycled row would otherwise keep the
		// position of the contact it showed before.
		holder.remove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				main.stopSharingConfirm(position);
			}
		});

		return row;
	}

	public void setContacts(ArrayList<Contact> mContacts) {
		contacts = mContacts;
		notifyDataSetChanged();
	}

	public Contact getContact(int position) {
		// A null list gives null; a position outside the list throws IndexOutOfBoundsException.
		return contacts == null ? null : contacts.get(position);
	}

	public void removeContact(Contact contact) {
		if (contacts != null) {
			// Removes the first equal contact; a contact not in the list changes nothing, yet the
			// view is still refreshed.
			contacts.remove(contact);
		}
		notifyDataSetChanged();
	}
}
