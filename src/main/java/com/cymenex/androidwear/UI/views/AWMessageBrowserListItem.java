/*
 * List row for a taxonomy node, built on the round-watch text view. setTaxonomyNode fills in the
 * text and measures the row. For nodes flagged by isDotDotDotNode, the trailing replaceable part
 * is wrapped in a mutable colour span. That span is kept with its spannable, so later colour and
 * alpha calls can edit it and set the text again. The other public methods switch between the
 * selected colour and the default look of white text with a red tail.
 */
package com.cymenex.androidwear.UI.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cymenex.androidwear.UI.utils.MutableForegroundColorSpan;
import com.cymenex.coffee.models.Taxonomy;

public class AWMessageBrowserListItem extends AWListTextView {

    private static final int BRANCH_COLOR = Color.RED;

    private static final int BASE_TEXT_COLOR = Color.WHITE;

    /**
     * Wraps the span's colour getter and setter as an android.util.Property, the form that
     * property animators take.
     */
    private static final Property<MutableForegroundColorSpan, Integer> MUTABLE_FOREGROUND_COLOR_SPAN_FC_PROPERTY =
        new Property<MutableForegroundColorSpan, Integer>(Integer.class, "MUTABLE_FOREGROUND_COLOR_SPAN_FC_PROPERTY") {
            @Override
            public void set(MutableForegroundColorSpan span, Integer value) {
                span.setForegroundColor(value);
            }

            @Override
            public Integer get(MutableForegroundColorSpan span) {
                return span.getForegroundColor();
            }
        };

    MutableForegroundColorSpan mBranchSpan;
    Spannable mSpannable;

    private Taxonomy.Node taxonomyNode;
    public Taxonomy.Node getTaxonomyNode() {
        return taxonomyNode;
    }

    public AWMessageBrowserListItem(Context context) {
        super(context);
    }

    public AWMessageBrowserListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AWMessageBrowserListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private TextView getTextView() {
        return this;
    }

    /**
     * Pixel width of the node's text without its children, in the current paint; setTaxonomyNode
     * must have been called first.
     */
    public float getWidthUpToBranch() {
        return getTextView().getPaint().measureText(taxonomyNode.getDisplayWithoutChildren());
    }

    public void setMargin(int margin) {
    }

    /**
     * Has an effect only for dot-dot-dot nodes, since only they leave mSpannable set; setting the
     * text again makes the edited span redraw.
     */
    public void setTextAlphaAfterBranch(int alpha) {
        if (mSpannable != null) {
            TextView textView = getTextView();
            if (mBranchSpan != null) {
                mBranchSpan.setAlpha(alpha);
            }
            textView.setText(mSpannable);
        }
    }

    public void setTaxonomyNode(Taxonomy.Node taxonomyNode) {
        this.taxonomyNode = taxonomyNode;
        mSpannable = null;
        TextView textView = getTextView();
        textView.setTextColor(BASE_TEXT_COLOR);
        textView.setAlpha(1.0f);
        int width = 0;
        if (taxonomyNode.isDotDotDotNode()) {
            String text = taxonomyNode.getDisplay();
            Spannable spannable = new SpannableString(text);
            mBranchSpan = new MutableForegroundColorSpan(255, BRANCH_COLOR);
            // The span covers the last replaceable-part characters: for text of length 10 with a
            // 3-character part, it spans indices 7 to 10.
            spannable.setSpan(mBranchSpan, text.length() - taxonomyNode.getReplaceablePart().length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpannable = spannable;
            textView.setMaxLines(1);
            textView.setHorizontallyScrolling(true);
            textView.setText(spannable);
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            textView.setMaxLines(5);
            textView.setHorizontallyScrolling(false);
            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            textView.setText(taxonomyNode.getDisplay());
            width = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        }

        textView.requestLayout();
        // A spec of 0 is UNSPECIFIED, so single-line nodes measure to their full text width, and
        // the height is never constrained; wrapping nodes are capped at the screen width.
        textView.measure(width, 0);
        measure(width, 0);
        // The pivot sits at the left edge and vertical middle, so scaling or rotating the row
        // keeps it anchored at its start.
        textView.setPivotX(0);
        textView.setPivotY(textView.getMeasuredHeight() / 2);
    }

    public void onSelectedUpdateColors() {
        TextView textView = getTextView();
        textView.setTextColor(BRANCH_COLOR);
        if (mSpannable != null && mBranchSpan != null) {
            mBranchSpan.setForegroundColor(BRANCH_COLOR);
            textView.setText(mSpannable);
        }
    }

    /**
     * Restores white text at full opacity and puts the tail span back to full-alpha red.
     */
    public void useDefaultColors() {
        TextView textView = getTextView();
        textView.setTextColor(BASE_TEXT_COLOR);
        textView.setAlpha(1.0f);
        if (mSpannable != null && mBranchSpan != null) {
            mBranchSpan.setForegroundColor(BRANCH_COLOR);
            mBranchSpan.setAlpha(255);
            textView.setText(mSpannable);
        }
    }
}
