/*
 * A full-screen overlay view that shows a tutorial step's messages one at a time, moves on with
 * each tap and hides itself after the last one. Pages report screen changes through
 * onEnteredScreen and onLeftScreen. The overlay looks up the step for the entered screen and
 * activates it if there is one. A local-broadcast receiver repeats that lookup for the stored
 * screen whenever a tutorial starts or a step completes, so a newly available step shows without
 * leaving the screen. Message text can hold {img:file} tags, drawn as asset images, and
 * {color:word} tags, drawn as a coloured word. Code that must wait for the overlay to close
 * registers with setOnHiddenAction.
 */
package com.cymenex.androidwear.UI.tutorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.utils.MutableForegroundColorSpan;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.models.AWTutorial;

import java.io.InputStream;

import org.json.JSONObject;

public class AWTutorialOverlay extends RelativeLayout {

    /**
     * Callback run once when the overlay finishes its last message, or at once if it is not
     * showing.
     */
    public interface OnHiddenAction
    {
        void onTutorialOverlayHidden();
    }

    /**
     * The screen last entered; the broadcast receiver looks up steps for this value, and it is
     * NONE after onLeftScreen.
     */
    private AWTutorial.Screen mScreen = AWTutorial.Screen.NONE;

    TextView mMessageView;
    TextView mDismissView;
    OnHiddenAction mOnHiddenAction;

    String[] mTutorialMessages;
    /**
     * Index into mTutorialMessages; -1 until the first activate.
     */
    int mCurrentMessage = -1;

    private boolean mActive = false;
    public boolean isActive() { return mActive; }
    /**
     * When inactive the callback runs immediately and is not stored. When active only one callback
     * is kept, so a later call replaces an earlier one.
     */
    public void setOnHiddenAction(OnHiddenAction onHiddenAction) { if (mActive) mOnHiddenAction = onHiddenAction; else onHiddenAction.onTutorialOverlayHidden(); }

    /**
     * Re-checks the current screen so a step that becomes available while the user stays on it is
     * shown.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEnteredScreen(context, mScreen);
        }
    };

    public AWTutorialOverlay(Context context) {
        super(context);
        init(context, null);
    }

    public AWTutorialOverlay(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context,attrs);
    }

    public AWTutorialOverlay(Context context, AttributeSet attrs, int defaultStyle){
        super(context,attrs,defaultStyle);
        init(context,attrs);
    }

    private Context mContext;

    /**
     * Called from every constructor, so each overlay registers its receiver once;
     * onDetachedFromWindow unregisters it.
     */
    protected void init(Context context, AttributeSet attrs)
    {
        mContext = context;
        boolean round = false;
        if(attrs != null) // initialize from the tag in the .xml
        {
            TypedArray a = null;
            try
            {
                a = context.obtainStyledAttributes(attrs, R.styleable.TutorialOverlay);
                // Without attrs the rect layout is used.
                round = a.getBoolean(R.styleable.TutorialOverlay_round, false);
            }
            finally {
                // The TypedArray is recycled in finally even if reading the attribute throws.
                if(a!= null) {
                    a.recycle();
                }
            }
        }
        inflate(context, round ? R.layout.tutorial_overlay_round : R.layout.tutorial_overlay_rect, this);
        mMessageView = (TextView)findViewById(R.id.tutorialMessage);
        mDismissView = (TextView)findViewById(R.id.dismissMessage);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AWTutorialManager.BROADCAST_TUTORIAL_STARTED);
        intentFilter.addAction(AWTutorial.BROADCAST_TUTORIAL_STEP_COMPLETED);
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Uses the stored context so the same LocalBroadcastManager instance that registered the
        // receiver unregisters it.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    }

    private void updateDismissMessage()
    {
        // The last message tells the user a tap will close the overlay.
        if(mCurrentMessage == (mTutorialMessages.length -1))
            mDismissView.setText("Tap to dismiss");
        else
            mDismissView.setText("Tap to continue");
    }
    public void activate(final Context ctx, final AWTutorial.Step step)
    {
        // The start event is logged only when the overlay was not already showing, so a step that
        // replaces another while visible logs no second start.
        if (!mActive) {
            try {
                JSONObject properties = new JSONObject();
                properties.put("Step", step.getName());
                properties.put("Tutorial", step.getTutorialName());
                properties.put("Num Messages", step.getMessages().length);
                AWMessageListenerService.trackEvent("Started Tutorial Step", properties, mContext);
            } catch (Exception e) {
                AWException.log(e);
            }
        }
        mTutorialMessages = step.getMessages();
        mCurrentMessage = 0;
        mActive = true;
        // Requires the step to have at least one message, since index 0 is read at once.
        updateText(mTutorialMessages[0]);
        updateDismissMessage();
        // Replaced on every activate, so taps always refer to the latest step captured here.
        setOnClickListener(new OnClickListener(){
            @Override public void onClick(View v){
                if(mCurrentMessage == (mTutorialMessages.length -1)) // last step
                {
                    // Last message: the overlay hides, logs completion, marks the step done and
                    // then runs the pending hidden callback.
                    mActive = false;
                    setVisibility(View.GONE);

                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("Step", step.getName());
                        properties.put("Tutorial", step.getTutorialName());
                        properties.put("Num Messages", step.getMessages().length);
                        AWMessageListenerService.trackEvent("Completed Tutorial Step", properties, mContext);
                        AWMessageListenerService.trackEvent("Completed Tutorial Step " + step.getName(), properties, mContext);
                    } catch (Exception e) {
                        AWException.log(e);
                    }
                    step.markDone(ctx);
                    // Checked after markDone so the step just finished counts toward the whole
                    // tutorial being complete.
                    if (!AWTutorialManager.isTutorialActive(step.getTutorialName())) {
                        AWMessageListenerService.trackEvent("Completed Tutorial", properties, mContext);
                    }

                    if (mOnHiddenAction != null) {
                        mOnHiddenAction.onTutorialOverlayHidden();
                        // Cleared after running so the callback fires only once.
                        mOnHiddenAction = null;
                    }
                }
                else
                {
                    mCurrentMessage++;
                    updateText(mTutorialMessages[mCurrentMessage]);
                    updateDismissMessage();
                }
            }
        });
        setVisibility(View.VISIBLE);
    }

    private void updateText(String tutorialMessage)
    {
        // Each '{' needs a later '}' and tags cannot nest. For "Tap {red:here}", tagStart=4 and
        // tagEnd=13, the tag becomes "here", tagEnd drops by 5 to 8 and curPos drops from 14 by 6
        // to 8. The colour span then covers 4..8 and the scan resumes right after the word.
        if(tutorialMessage.contains("{"))
        {
            SpannableStringBuilder builder=new SpannableStringBuilder(tutorialMessage);
            int curPos = 0;
            while(true)
            {
                int tagStart = builder.toString().indexOf('{', curPos);
                if(tagStart < 0)
                    break;
                // Searches from curPos, which is past the previous tag, so it finds the brace that
                // closes this tag.
                int tagEnd = builder.toString().indexOf('}', curPos);
                curPos = tagEnd + 1;
                String tagContent = builder.toString().substring(tagStart+1, tagEnd);
                // The image tag text stays in the buffer but is covered by an ImageSpan sized to
                // one line-height square; if loading fails, the raw tag text shows.
                if(tagContent.startsWith("img:"))
                {
                    try {
                        String filename = tagContent.substring("img:".length());
                        InputStream ims = mContext.getResources().getAssets().open(filename);
                        Drawable d = Drawable.createFromStream(ims, null);
                        ims.close();
                        if(d != null) {
                            d.setBounds(0, 0, mMessageView.getLineHeight(), mMessageView.getLineHeight());
                            ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                            builder.setSpan(imageSpan, tagStart, tagEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } catch (Exception ex) {
                        AWException.log(ex);
                    }
                }
                else {
                    // Colour tags need a ':'. The part before it must be something
                    // Color.parseColor accepts, such as #RRGGBB or a named colour.
                    String color = tagContent.substring(0, tagContent.indexOf(':'));
                    String word = tagContent.substring(color.length() + 1);
                    builder.replace(tagStart, tagEnd + 1, word);
                    // The buffer shrank by the colour name, the colon and both braces, so the end
                    // index and the scan position are shifted back to match.
                    tagEnd -= (color.length() + 2);
                    curPos -= (color.length() + 3);
                    int colorValue = Color.parseColor(color);
                    MutableForegroundColorSpan colorSpan = new MutableForegroundColorSpan(255, colorValue);
                    builder.setSpan(colorSpan, tagStart, tagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            mMessageView.setText(builder);
        }
        else
            mMessageView.setText(tutorialMessage);
        // Centring is applied to both plain and styled text.
        mMessageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    public void onEnteredScreen(Context ctx, AWTutorial.Screen screen)
    {
        // Stored even when no step matches, so later tutorial broadcasts can show a step for this
        // screen.
        mScreen = screen;
        AWTutorial.Step step = AWTutorialManager.getTutorialStepForScreen(ctx, screen);
        if(step != null)
            activate(ctx, step);
    }

    public void onLeftScreen()
    {
        // After leaving, broadcasts look up steps for NONE and not for the old page.
        mScreen = AWTutorial.Screen.NONE;
    }
}
