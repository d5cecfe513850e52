/*
 * Message adapter for one contact's custom replies that writes the reply texts onto that contact
 * on every change.
 */
package com.cymenex.app.ui;

import android.content.Context;

import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.settings.AWSettings;

import java.util.List;

public class ArrayAdapterSMSContact extends ArrayAdapterSMSMessages {
	private AWContact contact;
    public ArrayAdapterSMSContact(Context context, List<AWSMSMessage> aObjects, AWContact theContact, final DynamicListView.DynamicListAdapterItemListener listener) {
        super(context, aObjects, listener);
        contact = theContact;
    }
    @Override
	public void itemsUpdated() {
		// The contact is updated and saved as a favorite before the base listener is notified.
		contact.setCustomReply(this.getStringItems());
		AWSettings.updateFavoriteContact(getContext(), contact);
		
		super.itemsUpdated();
	}
}
