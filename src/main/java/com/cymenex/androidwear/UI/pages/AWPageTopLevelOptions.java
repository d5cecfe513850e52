/*
 * Shows a grid of four send options for one contact and opens the page that fits the tapped
 * option. createView sets watchType, screenSize and mGridview before it builds the OptionAdapter,
 * because the adapter's constructor reads those outer fields. A tap passes through
 * animateToNextScreen. It clears and sets flags on the shared stats object and logs the choice. It
 * then goes to one of three places: a shortcuts page built from the contact's own replies plus SMS
 * texts, the speech recognizer, or a category picker rooted at the question or statement node of
 * the taxonomy. Speech results come back through onActivityResult and open a confirmation page or
 * a shortcuts page.
 */
package com.cymenex.androidwear.UI.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWPageController;
import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.androidwear.UI.utils.IconSelectorAdapter;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AssetRepository;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchType;

import java.util.ArrayList;

import org.json.JSONObject;

public class AWPageTopLevelOptions extends AWPageController {

    //region Member Variables
    private GridView mGridview;
    private WatchType watchType = WatchType.Mystery;
    private Point screenSize = new Point();
    //endregion

    //region Public Methods

    @Override
    public AWTutorial.Screen getScreenId() {
        return AWTutorial.Screen.WATCH_TOP_LEVEL_OPTIONS;
    }

    @Override
    public View createView(Activity context, WatchType watchType)
    {
        // Kept in a field because OptionAdapter reads it when it is constructed below.
        this.watchType = watchType;
        Display display = context.getWindowManager().getDefaultDisplay();
        // Fills screenSize, which is also handed to the adapter.
        display.getSize(screenSize);
        // Runs before any tap can reach the Taxonomy.getTaxonomy or getTutorialTaxonomy calls in
        // animateToNextScreen.
        Taxonomy.init(getActivity());
        View contentView = context.getLayoutInflater().inflate(
                watchType.equals(WatchType.Round) ? R.layout.icon_picker_round : R.layout.icon_picker_rect, null, false);

        mGridview = (GridView)contentView.findViewById(R.id.categoriesGridView);
        // Must follow the mGridview assignment, since the adapter's constructor passes mGridview
        // on.
        mGridview.setAdapter(new OptionAdapter(getActivity()));
        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // During a tutorial run-through only the statement cell responds, so the learner
                // follows one fixed path.
                if (!inTutorialRunThrough() || position == STATEMENT)
                    animateToNextScreen(position);
            }
        });
        return contentView;
    }

    /**
     * Handles the speech recognizer result started in animateToNextScreen. A single transcription
     * goes straight to confirmation, several go to a shortcuts list to pick from, and an empty
     * list does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From intent.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> textResults = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);

            if (textResults.size() != 0) {
                if (textResults.size() == 1)
                    pushPage(new AWPageMessageConfirmation(mContact, textResults.get(0), getStats(), null, inTutorialRunThrough()));
                else
                    pushPage(new AWPageShortcuts(mContact, textResults, getStats(), inTutorialRunThrough()));
            }
        }
    }

    @Override
    public void onPushed(Activity context, WatchType watchType, AWTutorialOverlay tutorialOverlay)
    {
        super.onPushed(context, watchType, tutorialOverlay);
        // Loads the category picker's icons ahead of time, since question and statement lead to
        // that page.
        AWPageCategoryPicker.preloadAssets(context);
        AWMessageListenerService.trackEvent("TopLevelOptions Pushed", getStats().createJsonObject(null), getActivity());
    }
    //endregion

    //region Private Methods
    protected static final int ITEM_COUNT = 4;
    /**
     * These values serve as grid positions, icon indices and switch cases alike, so cell 0 is
     * shortcut and cell 3 is statement.
     */
    protected static final int SHORTCUT = 0;
    protected static final int DICTATION = 1;
    protected static final int QUESTION = 2;
    protected static final int STATEMENT = 3;
    /**
     * Maps an option index to its asset file name and returns null for any index outside 0 to 3.
     */
    public static String getIconUri(int category)
    {
        switch(category)
        {
            case SHORTCUT:
                return "ic_category_shortcut.png";
            case QUESTION:
                return "ic_category_question.png";
            case STATEMENT:
                return "ic_category_statement.png";
            case DICTATION:
                return "ic_category_dictation.png";
            default:
                return null;
        }
    }
    public static void preloadAssets(Context ctx)
    {
        // Covers indices 0 through ITEM_COUNT - 1, which is every option icon.
        for(int i = 0;i< ITEM_COUNT;++i)
        {
            String iconUri = getIconUri(i);
            AssetRepository.preloadBitmap(ctx, iconUri);
        }
    }
    /**
     * Records the selection in stats and analytics, then hands the next page to pushPage, or
     * starts dictation instead.
     */
    private void animateToNextScreen(int iSelection)
    {
        try {
            JSONObject properties = getStats().createJsonObject(null);
            String option = null;
            // Both flags are cleared first so that, after the user comes back to this page and
            // picks again, only the new option's flag is true.
            getStats().fromDictation = false;
            getStats().isShortcut = false;
            switch (iSelection) {
                case SHORTCUT:
                    getStats().isShortcut = true;
                    option = "Shortcuts";
                    break;
                case DICTATION:
                    getStats().fromDictation = true;
                    option = "Dictation";
                    break;
                case QUESTION:
                    option = "Question";
                    getStats().messageType = "Question";
                    break;
                case STATEMENT:
                    option = "Statement";
                    getStats().messageType = "Statement";
                    break;
            }
            properties.put("Option", option);
            properties.put("Tutorial Run", inTutorialRunThrough());
            AWMessageListenerService.trackEvent("Top Level Option Selected", properties, getActivity());
        } catch (Exception ex) {
            // Analytics failures are only logged, so navigation below still happens.
            AWException.log(ex);
        }
        if(iSelection == SHORTCUT) // Quick shortcuts
        {
            // Copied into a new list so the addAll calls below grow the copy and not the list the
            // contact returned.
            ArrayList<String> quickReplies = new ArrayList<String>(mContact.getCustomReplies());
            // Reply mode offers the saved SMS replies, and a new message offers the saved outgoing
            // texts.
            if (mReply) {
                quickReplies.addAll(AWSettingsCommon.getSMSReplies(getActivity()));
            } else {
                quickReplies.addAll(AWSettingsCommon.getSMSOutgoing(getActivity()));
            }
            pushPage(new AWPageShortcuts(mContact, quickReplies, getStats(), inTutorialRunThrough()));
        }
        else if (iSelection == DICTATION) // Launch Dictation
        {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Request code 0; the result arrives in onActivityResult.
            getActivity().startActivityForResult(intent, 0);
        }
        else
        {
            Taxonomy taxonomy;
            if (inTutorialRunThrough())
                taxonomy = Taxonomy.getTutorialTaxonomy(getActivity());
            else
                taxonomy = Taxonomy.getTaxonomy(getActivity());

            // Only QUESTION and STATEMENT reach this branch, so any selection other than QUESTION
            // maps to the statement tag.
            String nextNodeKey = (iSelection == QUESTION ? Taxonomy.QUESTION_TAG : Taxonomy.STATEMENT_TAG);
            Taxonomy.Node node;
            if (mReply) {
                // Reply mode starts from the reply root, called with an empty list, and new
                // messages start from the message root.
                node = taxonomy.getRootReplies(new ArrayList<String>()).getChild(nextNodeKey);
            } else {
                node = taxonomy.getRootMessages().getChild(nextNodeKey);
            }

            pushPage(new AWPageCategoryPicker(mContact, node, getStats(), inTutorialRunThrough()));
        }
    }
    public AWPageTopLevelOptions(AWContact contact, boolean replyMode, Taxonomy.UserBehaviorStats userBehaviorStats, boolean bTutorialRun)
    {
        // mContact and mReply are set here and read on every tap and in onActivityResult.
        super(userBehaviorStats, bTutorialRun);
        mContact = contact;
        mReply = replyMode;
    }

    private AWContact mContact;
    private boolean mReply;
    //endregion

    //region Helper Classes
    class OptionAdapter extends IconSelectorAdapter
    {
        public OptionAdapter(Context c) {
            // Reads watchType, screenSize and mGridview from the enclosing page, so it must be
            // built only after createView has assigned them.
            super(c, watchType, screenSize, mGridview, ITEM_COUNT);
        }
        @Override
        public int getCount()
        {
            return ITEM_COUNT;
        }
        @Override
        protected String getIconUri(int index)
        {
            return AWPageTopLevelOptions.getIconUri(index);
        }
    }
    //endregion

    @Override
    public void addAnalyticsPropertiesOnBounce(JSONObject properties) throws Exception{
        // Adds the stats object's properties on top of whatever the base class put in.
        super.addAnalyticsPropertiesOnBounce(properties);
        getStats().storeAnalyticsProperties(properties, null);
    }
}
