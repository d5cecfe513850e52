/*
 * Contact badge variant that sets a round drawable as its background. It then shows the contact's
 * thumbnail, or the contact's initials in black when there is no image.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cymenex.android.R;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.ui.AWContactView;

public class AWContactViewPhone extends AWContactView {
	public AWContactViewPhone(Context ctx, AWContact theContact) {
		super(ctx, theContact);
	}
	public AWContactViewPhone(Context context) {
		super(context);
	}

	public AWContactViewPhone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AWContactViewPhone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void updateView() {
        // The background is set on every update, even when there is no contact.
        final Drawable d = getResources().getDrawable(R.drawable.round);
        
        roundBorderImageView.setBackground(d);

        // Without a contact only the background changes, and the text and image views keep their
        // previous visibility.
        if (contact != null) {
	        // Each branch hides one child and shows the other, so exactly one of photo or initials
	        // is visible.
	        if (contact.hasImage()) {
	        	contactTextView.setVisibility(View.GONE);
	        	contactImageView.setVisibility(View.VISIBLE);
	        	contactImageView.setImageBitmap(contact.getThumbnailBitmapFromContacts(getContext()));
	        } else {
	        	contactTextView.setVisibility(View.VISIBLE);
	        	contactImageView.setVisibility(View.GONE);
				String initials = contact.getDisplayInitials();
				contactTextView.setText(initials);
		    	contactTextView.setTextColor(Color.BLACK);
	        }
        }
    }
}
