/*
 * Message adapter for outgoing texts that saves the message strings to AWSettings on each change,
 * then notifies the list listener.
 */
package com.cymenex.app.ui;

import android.content.Context;

import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.settings.AWSettings;

import java.util.List;

public class ArrayAdapterSMSOutgoing extends ArrayAdapterSMSMessages {
    public ArrayAdapterSMSOutgoing(Context context, List<AWSMSMessage> aObjects, final DynamicListView.DynamicListAdapterItemListener listener) {
        super(context, aObjects, listener);
    }
    @Override
	public void itemsUpdated() {
    	AWSettings.setSMSOutgoing(getContext(), this.getStringItems());
    	super.itemsUpdated();
	}
}
