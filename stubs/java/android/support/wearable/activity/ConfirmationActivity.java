// Stand-in for the Wearable UI library's ConfirmationActivity, for running under Robolectric.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the word for the confirmation its animation type extra names and
 * finishes after a short delay.
 */
public class ConfirmationActivity extends Activity {
    public static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";
    public static final int OPEN_ON_PHONE_ANIMATION = 2;
    private static final long DISPLAY_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, 0);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(type == OPEN_ON_PHONE_ANIMATION ? "Opened on phone" : "Done");
        setContentView(text);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DISPLAY_MS);
    }
}
