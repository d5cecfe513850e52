package com.cymenex.androidwear.UI.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The message browser page's root: a ScrollView around its list item container.
 */
public class AWScrollView extends ScrollView {

    public AWScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
