/*
 * Message adapter for quick-reply texts that saves the message strings to AWSettings on each
 * change before notifying the list listener.
 */
package com.cymenex.app.ui;

import android.content.Context;

import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.settings.AWSettings;

import java.util.List;

public class ArrayAdapterSMSReplies extends ArrayAdapterSMSMessages {
    public ArrayAdapterSMSReplies(Context context, List<AWSMSMessage> aObjects, final DynamicListView.DynamicListAdapterItemListener listener) {
        super(context, aObjects, listener);
    }
    @Override
	public void itemsUpdated() {
		AWSettings.setSMSReplies(getContext(), this.getStringItems());
		super.itemsUpdated();
	}
}
