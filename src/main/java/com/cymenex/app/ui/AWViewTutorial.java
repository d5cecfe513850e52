/*
 * Overlay that shows the first message of the tutorial step assigned to a screen and hides itself
 * once that step is dismissed or completed. update looks the step up through AWTutorialManager and
 * registers this view as the step's listener. A dismiss click marks the step done, and
 * onTutorialStepCompleted handles completion reported by the step. In both cases, and when the
 * screen has no step, the TutorialViewListener learns the view was hidden and whether a step
 * finished.
 */
package com.cymenex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.models.AWTutorial;

public class AWViewTutorial extends RelativeLayout implements AWTutorial.TutorialStepListener {
	
	public interface TutorialViewListener {
		void onTutorialViewHidden(boolean stepFinished);
	}
	
    AWTutorial.Step tutorialStep;
    TutorialViewListener listener;
    private String mScreenName;

    public String getScreenName() {
		return mScreenName;
	}
	public void setScreenName(String screenName) {
		this.mScreenName = screenName;
	}
	public AWViewTutorial(Context context) {
        super(context);
        init(null, 0);
    }
    public AWViewTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AWViewTutorial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
    private void init(AttributeSet attrs, int defStyle) {
    	inflate(getContext(), R.layout.layout_tutorial, this);
    }
    
    /**
     * Reads the tutorial text and dismiss button that init inflated, and replaces any earlier step
     * and listener held by this view.
     */
    public void update(final Context ctx, AWTutorial.Screen screen, final TutorialViewListener listener) {
    	tutorialStep = AWTutorialManager.getTutorialStepForScreen(ctx, screen);

    	this.listener = listener;

    	if (tutorialStep != null) {
    		tutorialStep.setListener(this);
    		String[] messages = tutorialStep.getMessages();
    		
    		TextView textView = (TextView) findViewById(R.id.tutorial_text);
    		// Only the first message is shown, so the step must supply at least one.
    		textView.setText(messages[0]);
    		
    		final ImageView dismissView = (ImageView) findViewById(R.id.tutorial_dismiss_button);
    		dismissView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tutorialStep.markDone(ctx);
					AWViewTutorial.this.setVisibility(GONE);
					if (listener != null)	listener.onTutorialViewHidden(true);
				}
			});

    		this.setVisibility(AWViewTutorial.VISIBLE);
    	} else {
    		// The screen has no step, so the view hides and reports false to tell the caller
    		// nothing was finished.
    		this.setVisibility(AWViewTutorial.GONE);
    		if (listener != null)	listener.onTutorialViewHidden(false);
    	}

    }
	@Override
	public void onTutorialStepCompleted(AWTutorial.Step step) {
		// The identity check ignores completions of any step other than the one last loaded by
		// update.
		if (step == tutorialStep) {
			this.setVisibility(AWViewTutorial.GONE);
    		if (listener != null)	listener.onTutorialViewHidden(true);
			step.clearListener();
		}
	}
}
