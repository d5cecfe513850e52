/*
 * Watch version of the contact view: it draws a round border and shows either the contact's photo,
 * loaded asynchronously, or the contact's initials in white. The contact and the text, image and
 * border views it drives are inherited from AWContactView.
 */
package com.cymenex.androidwear.UI.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cymenex.androidwear.R;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AssetRepository;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.ui.AWContactView;

public class AWContactViewWatch extends AWContactView {
    public AWContactViewWatch(Context ctx, AWContact theContact){
        super(ctx, theContact);
    }

    public AWContactViewWatch(Context context) {
        super(context);
    }

    public AWContactViewWatch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AWContactViewWatch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    @Override
    protected void updateView() {
        Drawable d =  getResources().getDrawable(R.drawable.round);


        roundBorderImageView.setBackground(d);

        // With no contact only the border is set, and the text and image views are left as they
        // were.
        if (contact != null){
            if (contact.hasImage()) {

                try {
                    // The callback decides which of the two views is visible; an exception thrown
                    // while starting the load is logged and leaves both views unchanged.
                    contact.getBitmapAsync(getContext(), new AssetRepository.LoadBitmapListener() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            contactTextView.setVisibility(View.GONE);
                            contactImageView.setVisibility(View.VISIBLE);
                            contactImageView.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onErrorLoading() {
                            displayInitials();
                        }
                    });
                } catch (Exception e) {
                    AWException.log(e);

                }
            } else {
                displayInitials();
            }

        }
    }

    /**
     * Shows the text view in place of the image; it needs a non-null contact, which updateView
     * checks before every path that reaches here.
     */
    private void displayInitials() {
        contactTextView.setVisibility(VISIBLE);
        contactImageView.setVisibility(GONE);
        String initials = contact.getDisplayInitials();
        contactTextView.setText(initials);
        contactTextView.setTextColor(Color.WHITE);
    }
}
