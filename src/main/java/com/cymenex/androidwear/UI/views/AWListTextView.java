/*
 * Text view for lists on round watches that slides each item right to follow the circle's edge and
 * fades it out near the top or bottom.
 */
package com.cymenex.androidwear.UI.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AWListTextView extends TextView {
    public AWListTextView(Context context) {
        super(context);
    }

    public AWListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AWListTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public void adjustForRoundWatch(int screenWidth, int screenHeight) {
        int itemLocation[] = new int[]{0, 0};
        getLocationOnScreen(itemLocation);
        int itemMiddleY = itemLocation[1] + getMeasuredHeight() / 2;

        float watchRadius = screenHeight / 2.0f;

        // The circle is taken to be centred at half the screen height, with that value as its
        // radius; a height of 320 gives radius 160, and an item centred at y=60 is 100 from the
        // centre.
        float yDistanceFromCenter = Math.abs(itemMiddleY - watchRadius);

        float rSquared = watchRadius * watchRadius;
        float yDistSquared = yDistanceFromCenter * yDistanceFromCenter;
        float remainder = rSquared - yDistSquared;

        // Beyond the radius the item is held at the circle's edge.
        float sqrt = (float) Math.sqrt(Math.max(remainder, 0));

        // In that example the shift is 160 - sqrt(160² - 100²), about 35 px.
        float watchBorder = watchRadius - sqrt;

        setTranslationX(watchBorder);

        float alphaThreshold = 100.0f;
        float alpha = 1.0f;
        float alphaStart = watchRadius - alphaThreshold;
        // Fading starts 100 px inside the edge: at distance 100, alphaStart is 60, so the fade is
        // 0.4 and alpha is 0.6.
        if (yDistanceFromCenter > alphaStart) {
            float fadeProgress = Math.min(Math.max((yDistanceFromCenter - alphaStart) / alphaThreshold, 0), 1);
            alpha = 1.0f - fadeProgress;
        }
        setAlpha(alpha);
    }
}
