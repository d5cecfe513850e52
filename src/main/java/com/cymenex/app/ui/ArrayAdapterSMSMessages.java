/*
 * Reorderable list adapter for text messages, subclassed by the outgoing, reply and per-contact
 * lists. It works on a private copy of the messages. add, updateItem and remove edit that copy,
 * refresh the list and call itemsUpdated. Here itemsUpdated only notifies the DynamicListView
 * listener, and the subclasses override it to save the messages before calling it. Each row shows
 * the message text with a delete button.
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
import com.cymenex.coffee.models.AWSMSMessage;

import java.util.ArrayList;
import java.util.List;

public class ArrayAdapterSMSMessages extends ArrayAdapter<AWSMSMessage> implements DynamicListView.DynamicListAdapter {
	/**
	 * Returned by getItemId for positions outside the list.
	 */
	final int INVALID_ID = -1;
    private ArrayList<AWSMSMessage> storedObjects;
    private DynamicListView.DynamicListAdapterItemListener itemListener;
    
    public ArrayAdapterSMSMessages(Context context, List<AWSMSMessage> aObjects, final DynamicListView.DynamicListAdapterItemListener listener) {
        super(context, 0, aObjects);
        // The list is copied so edits never touch the caller's list, and getCount and getItem read
        // only this copy.
        this.storedObjects = new ArrayList<AWSMSMessage>(aObjects);
        this.itemListener = listener;
    }

    @Override
    public void add(final AWSMSMessage newItem) {
        this.storedObjects.add(newItem);
        notifyDataSetChanged();
        itemsUpdated();
    }

	public void updateItem(AWSMSMessage newItem, final int position) {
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
	public ArrayList<AWSMSMessage> getItems() {
		return this.storedObjects;
	}
	
	/**
	 * Extracts the message texts in list order, which is the form the subclasses persist; an empty
	 * list gives an empty result.
	 */
	public ArrayList<String> getStringItems() {
		ArrayList<String> arrList = new ArrayList<String>();
		
		for (AWSMSMessage msg : this.storedObjects) {
			arrList.add(msg.message);
		}
		
		return arrList;
	}

	@Override
	public void itemsUpdated() {
		if (itemListener != null) {itemListener.listItemsUpdated();}
	}

	@Override
    public int getCount() {
        return this.storedObjects.size();
    }

	@Override
    public AWSMSMessage getItem(int position) {
        return this.storedObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
    	
    	// For example, position 3 in a three-item list returns INVALID_ID rather than throwing.
    	if (position < 0 || position >= this.storedObjects.size()) {
    		return INVALID_ID;
    	}
    	
    	AWSMSMessage item = getItem(position);

    	return item.getSMSMessageID(); 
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
        textView.setText(this.getItem(position).message);

		final ImageButton deleteButton = (ImageButton) v.findViewById(R.id.quickReplyDeleteButton);

        // Delete button functionality
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes by the position captured at bind time, after which remove persists the
				// change through itemsUpdated.
				remove(position);
			}
		});
        
        return v;
    }

}
