// Stand-in for the Wearable UI library's WatchViewStub, for running under Robolectric.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * Once attached to a window (by its first insets at the latest), inflates its roundLayout
 * attribute's layout into itself on a round screen and its rectLayout one otherwise, then tells
 * its listener.
 */
public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int mRectLayout;
    private final int mRoundLayout;
    private OnLayoutInflatedListener mListener;
    private boolean mInflated;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRectLayout = layoutAttr(context, attrs, "rectLayout");
        mRoundLayout = layoutAttr(context, attrs, "roundLayout");
    }

    private static int layoutAttr(Context context, AttributeSet attrs, String name) {
        int attr = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr });
        int layout = a.getResourceId(0, 0);
        a.recycle();
        return layout;
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated) {
            listener.onLayoutInflated(this);
        } else if (isAttachedToWindow()) {
            inflateLayout();
        }
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        // Inflated before the window's first insets reach the children, so the inflated views
        // get them too.
        inflateLayout();
        return super.dispatchApplyWindowInsets(insets);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted so the children are not added while the window attaches this view's tree.
        post(new Runnable() {
            @Override
            public void run() {
                inflateLayout();
            }
        });
    }

    private void inflateLayout() {
        if (mInflated) return;
        mInflated = true;
        boolean round = getResources().getConfiguration().isScreenRound();
        LayoutInflater.from(getContext()).inflate(round ? mRoundLayout : mRectLayout, this, true);
        if (mListener != null) mListener.onLayoutInflated(this);
    }
}
