/*
 * Shared binding hook the holders implement, taking the adapter position to fill.
 */
package com.norrilia.android.views.viewHolders;

public interface BaseViewHolder {
	public void onBindViewHolder(int position);
}
