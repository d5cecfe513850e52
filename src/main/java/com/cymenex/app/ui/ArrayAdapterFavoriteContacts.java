/*
 * Reorderable list adapter for favorite contacts that keeps its own copy of the list and persists
 * it after every change. add, updateItem and remove edit storedObjects, refresh the list and then
 * call itemsUpdated. itemsUpdated writes the whole list to AWSettings and notifies the
 * DynamicListView listener. Each row shows the contact's display name and a delete button for that
 * row.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.settings.AWSettings;

import java.util.ArrayList;
import java.util.List;

public class ArrayAdapterFavoriteContacts extends ArrayAdapter<AWContact> implements DynamicListView.DynamicListAdapter {

    private ArrayList<AWContact> storedObjects;
    private DynamicListView.DynamicListAdapterItemListener itemListener;
    
    public ArrayAdapterFavoriteContacts(Context context, List<AWContact> aObjects, final DynamicListView.DynamicListAdapterItemListener listener) {
        super(context, 0, aObjects);
        // The list is copied, and getCount, getItem and getItems read this copy rather than the
        // list given to ArrayAdapter, so later changes to aObjects are not seen.
        this.storedObjects = new ArrayList<AWContact>(aObjects);
        this.itemListener = listener;
    }

    @Override
    public void add(final AWContact newItem) {
        this.storedObjects.add(newItem);
        notifyDataSetChanged();
        itemsUpdated();
    }

	public void updateItem(AWContact newItem, int position) {
        this.storedObjects.set(position, newItem);
        notifyDataSetChanged();
		itemsUpdated();
	}

    public void remove(final int position) {
        this.storedObjects.remove(position);
        notifyDataSetChanged();
        itemsUpdated();
    }

	@Override
	public ArrayList<AWContact> getItems() {
		return this.storedObjects;
	}
	
	@Override
	public void itemsUpdated() {
		AWSettings.setFavoriteContacts(getContext(), getItems());
		if (itemListener != null)	itemListener.listItemsUpdated();
	}

	@Override
    public int getCount() {
        return this.storedObjects.size();
    }

	@Override
    public AWContact getItem(int position) {
        return this.storedObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
    	
    	// Out-of-range positions yield -1 instead of throwing; in range the id is the contact's
    	// object id.
    	if (position < 0 || position >= this.storedObjects.size()) {
    		return -1;
    	}
    	
    	AWContact item = getItem(position);

    	return item.getObjectId(); 
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids are reported only below API 20 (KITKAT_WATCH).
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
    	View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.settings_list_settings_quickreply, parent, false);
        }
        
        final TextView textView =((TextView) v.findViewById(R.id.quickReplyTextView));
        textView.setText(this.getItem(position).getDisplayName());

		final ImageButton deleteButton = (ImageButton) v.findViewById(R.id.quickReplyDeleteButton);

        // Delete button functionality
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the position captured when this row was bound, and remove then persists the
				// shortened list.
				remove(position);
			}
		});
        
        return v;
    }

}
