package com.cymenex.coffee.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymenex.coffee.R;
import com.cymenex.coffee.models.AWContact;

/**
 * A contact's photo or initials over a round border. Subclasses decide in updateView what the
 * three child views show; it runs once the views are built and on every setViewContact.
 */
public abstract class AWContactView extends FrameLayout {
	protected AWContact contact;
	protected ImageView roundBorderImageView;
	protected ImageView contactImageView;
	protected TextView contactTextView;

	public AWContactView(Context ctx, AWContact theContact) {
		super(ctx);
		contact = theContact;
		init();
	}

	public AWContactView(Context context) {
		super(context);
		init();
	}

	public AWContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AWContactView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.contact_view, this);
		roundBorderImageView = (ImageView) findViewById(R.id.contact_round_border);
		contactImageView = (ImageView) findViewById(R.id.contact_image);
		contactTextView = (TextView) findViewById(R.id.contact_initials);
		updateView();
	}

	public void setViewContact(AWContact theContact) {
		contact = theContact;
		updateView();
	}

	protected abstract void updateView();
}
