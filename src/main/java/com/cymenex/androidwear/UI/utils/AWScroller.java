package com.cymenex.androidwear.UI.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller swapped into the send-message flow's ViewPager so every page slide takes the same,
 * longer time, whatever duration the pager asks for.
 */
public class AWScroller extends Scroller {
    private static final int SLIDE_DURATION = 500;

    public AWScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, SLIDE_DURATION);
    }
}
