// Stand-in for the Wearable UI library's DelayedConfirmationView, for running under Robolectric.
package android.support.wearable.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A button that counts its total time down after start() and then calls onTimerFinished; a tap
 * before that stops the countdown and calls onTimerSelected.
 */
public class DelayedConfirmationView extends ImageView {

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DelayedConfirmationListener mListener;
    private long mTotalTimeMs;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) mListener.onTimerFinished(DelayedConfirmationView.this);
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setListener(DelayedConfirmationListener listener) {
        mListener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        mTotalTimeMs = totalTimeMs;
    }

    public void start() {
        mHandler.removeCallbacks(mFinish);
        mHandler.postDelayed(mFinish, mTotalTimeMs);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        mHandler.removeCallbacks(mFinish);
        if (mListener != null) mListener.onTimerSelected(this);
        return true;
    }
}
