package com.cymenex.androidwear.UI.utils;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * A foreground color span whose color and alpha can change after it is set, so animations can
 * drive it. The alpha replaces the color's own alpha when drawn.
 */
public class MutableForegroundColorSpan extends CharacterStyle implements UpdateAppearance {
    private int mAlpha;
    private int mColor;

    public MutableForegroundColorSpan(int alpha, int color) {
        mAlpha = alpha;
        mColor = color;
    }

    public int getForegroundColor() {
        return mColor;
    }

    public void setForegroundColor(int color) {
        mColor = color;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(Color.argb(mAlpha, Color.red(mColor), Color.green(mColor), Color.blue(mColor)));
    }
}
