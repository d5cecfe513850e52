/*
 * A watch page that lists the children of one taxonomy node as tappable items stacked in a scroll
 * container. createView inflates one item per child, stacks the items, and on round watches
 * re-fits them to the circular screen on a repeating handler. A tap records the selected index and
 * then calls onItemSelected, after a centering scroll for progressive nodes. onItemSelected pushes
 * either a confirmation page for a leaf or another browser page for the child. The transition
 * callbacks share mSelectedItemIndex and the mBackTransition fields to slide items sideways during
 * page swipes, and onTransitionDone resets those fields for the next transition.
 */
package com.cymenex.androidwear.UI.pages;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWPageController;
import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.androidwear.UI.utils.AWScrollView;
import com.cymenex.androidwear.UI.views.AWMessageBrowserListItem;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class AWPageMessageBrowser extends AWPageController {

    /**
     * Static and never reassigned in this file, so the child margin set in createView and every
     * branch-width adjustment in the transition callbacks add zero.
     */
    private static int EXTRA_MARGIN_ON_CHILDREN = 0;

    private WatchType mWatchType;
    private Handler mHandler;

    private ArrayList<AWMessageBrowserListItem> mListItems = new ArrayList<AWMessageBrowserListItem>();
    /**
     * When true, the four transition callbacks move list items horizontally. onItemSelected sets
     * it on every child browser page, and on this page only when the chosen node is progressive.
     */
    private boolean mFancyTransition = false;
    /**
     * Start and target values for the back swipe. beginTransitioningBack computes them,
     * onTransitionOutToRight interpolates between them, and onTransitionDone clears them.
     */
    private float mBackTransitionStartY = 0;
    private float mBackTransitionTargetY = 0;
    /**
     * Starts at 0 but is reset to -1 by onTransitionDone, and onTransitionOutToRight treats -1 as
     * item 0.
     */
    private int mBackTransitionTargetIndex = 0;
    private float mBackTransitionTargetX = 0;
    /**
     * Index in mListItems of the last tapped item. getWidthBeforeBranch and the left-side
     * transitions read it, and it falls back to 0 after each completed transition.
     */
    private int mSelectedItemIndex = 0;
    /**
     * Set by centerOnItem when the centering would need more scroll than the ScrollView allows;
     * the leftover container translation is then animated away in onTransitionDone.
     */
    private boolean mPastScrollLimit = false;

    /**
     * Called by centerOnItem once its scroll animation has ended, so selection can wait for the
     * item to be centered.
     */
    public static interface TransitionListener{
        public void onTransitionDone(AWMessageBrowserListItem item);
    }

    RelativeLayout mContentContainer;
    AWContact mContact;
    Taxonomy.Node mTaxonomyNode;

    public AWPageMessageBrowser(AWContact contact, Taxonomy.Node taxonomyNode, Taxonomy.UserBehaviorStats stats, boolean runThroughTutorial){
        super(stats, runThroughTutorial);
        mContact = contact;
        mTaxonomyNode = taxonomyNode;
    }

    @Override
    public AWTutorial.Screen getScreenId() {
        return AWTutorial.Screen.WATCH_MESSAGE_BROWSER;
    }

    @Override
    public View createView(Activity activity, WatchType watchType) {

        mWatchType = watchType;
        int layout = watchType.equals(WatchType.Round) ? R.layout.message_browser_page_round : R.layout.message_browser_page_rect;
        AWScrollView page = (AWScrollView) activity.getLayoutInflater().inflate(layout, null);

        mContentContainer = (RelativeLayout)page.findViewById(R.id.scrollview_content_container);

        int margin = 0;
        // Items under a progressive node get the extra margin, which is currently zero.
        if(mTaxonomyNode.isDotDotDotNode()){
            margin = EXTRA_MARGIN_ON_CHILDREN;
        }

        Random randomizer = new Random();
        randomizer.setSeed(new Date().getTime());

        for(int i = 0; i < mTaxonomyNode.getChildren().size(); i++){
            final Taxonomy.Node childNode = mTaxonomyNode.getChildren().get(i);
            final AWMessageBrowserListItem childView = (AWMessageBrowserListItem) activity.getLayoutInflater().inflate(R.layout.message_browser_list_item, null);
            childView.setId(randomizer.nextInt());
            childView.setTaxonomyNode(childNode);
            mListItems.add(childView);
            // Added to a RelativeLayout with no layout rules, so every item's vertical position
            // comes only from setY in stackListItems.
            mContentContainer.addView(childView);
            childView.setMargin(margin);

            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { final AWMessageBrowserListItem listItem = (AWMessageBrowserListItem)v;
                    final Taxonomy.Node childNode = listItem.getTaxonomyNode();
                    mSelectedItemIndex = mListItems.indexOf(listItem);
                    listItem.onSelectedUpdateColors();
                    if(childNode.isDotDotDotNode()){
                        centerOnItem(listItem, new TransitionListener() {
                            @Override
                            public void onTransitionDone(AWMessageBrowserListItem item) {
                                onItemSelected(listItem, childNode);
                            }
                        });
                    }
                    else{
                        onItemSelected(listItem, childNode);
                    }
                }
            });
        }
        // Runs after all items are added, because it reads the first and last items and every
        // measured height.
        stackListItems();

        if(watchType.equals(WatchType.Round)){


            final DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();

            //Re-fit the items to the round screen on every frame
            mHandler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for(AWMessageBrowserListItem listItem : mListItems){
                        listItem.adjustForRoundWatch(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    }
                    // Reposts itself every 16 ms, about 60 times a second, for as long as the
                    // page is on screen.
                    mHandler.postDelayed(this, 16);
                }
            };
            postWhileAttached(page, mHandler, runnable);
        }

        return page;
    }

    @Override
    public void onPushed(Activity activity, WatchType watchType, AWTutorialOverlay tutorialOverlay) {
        super.onPushed(activity, watchType, tutorialOverlay);
        // The counter is incremented before the tracking call, so it is already in the stats when
        // createJsonObject runs.
        getStats().numTaxonomyNodesVisited += 1;
        AWMessageListenerService.trackEvent("Message Browser Pushed", getStats().createJsonObject(mTaxonomyNode), getActivity());
    }

    /**
     * Places the items one under another at a running y. On round watches, padding centers the
     * first item at the top of the list and the last item at the bottom. Example: a 320 px high
     * screen with an 80 px first item gives a topMargin of 160 - 40 = 120. This needs at least one
     * item, since get(0) is read. The container height becomes the end y plus the bottom padding,
     * so the ScrollView can reach the last item.
     */
    private void stackListItems(){
        int topMargin = 0;
        int bottomMargin = 0;

        if(mWatchType.equals(WatchType.Round)){
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            topMargin = displayMetrics.heightPixels / 2 - mListItems.get(0).getMeasuredHeight() / 2 ;
            bottomMargin = displayMetrics.heightPixels / 2 - mListItems.get(mListItems.size() - 1).getMeasuredHeight() / 2;
        }

        int yPos = topMargin;

        for(AWMessageBrowserListItem item : mListItems){
            item.setY(yPos);
            yPos += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams layoutParams = mContentContainer.getLayoutParams();
        layoutParams.height = yPos + bottomMargin;
        mContentContainer.setLayoutParams(layoutParams);
        mContentContainer.requestLayout();
    }

    /**
     * Animates the container's translationY so the item's top lands at targetY: 0 on rectangular
     * screens, vertically centered on round ones. The duration in ms equals the item's screen y,
     * with a floor of 100, so an item at y=450 takes 450 ms and one at y=30 takes 100 ms. Example:
     * on a 320 px round screen with a 60 px item, targetY is 130; an item at y=400 gives an offset
     * of 270, moving the container up 270 px.
     */
    public void centerOnItem(AWMessageBrowserListItem listItem, TransitionListener listener){
        int[] screenCoords = {0, 0};
        listItem.getLocationOnScreen(screenCoords);
        int duration = Math.max(Math.abs(screenCoords[1]), 100);
        final DisplayMetrics displaymetrics = getActivity().getResources().getDisplayMetrics();

        int targetY = 0;
        if(mWatchType.equals(WatchType.Round)){
            targetY = (displaymetrics.heightPixels / 2) - listItem.getMeasuredHeight() / 2;
        }

        int offset = screenCoords[1] - targetY;
        final ObjectAnimator animator = new ObjectAnimator();
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.setPropertyName("translationY");
        animator.setFloatValues(mContentContainer.getTranslationY(), mContentContainer.getTranslationY() - offset);
        animator.setTarget(mContentContainer);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Converts the translation into a real scroll so no offset is left on the
                // container. With scrollY 100 and translation -270, the total is 370. If the
                // content is 800 px on a 320 px screen, maxScroll is 480, so the page scrolls to
                // 370 and the translation is zeroed with no visible jump.
                float contentHeight = mContentContainer.getMeasuredHeight();
                final float maxScroll = contentHeight - displaymetrics.heightPixels;
                float totalTranslationY = -mContentContainer.getTranslationY() + ((ScrollView) getRootView()).getScrollY();
                if(totalTranslationY > maxScroll){
                    //After the animation we will place things back in place
                    mPastScrollLimit = true;
                }
                else{
                    ((ScrollView) getRootView()).setScrollY((int)totalTranslationY);
                    mContentContainer.setTranslationY(0);
                }
                // The listener may be null, in which case the animation only scrolls.
                if(listener != null){
                    listener.onTransitionDone(listItem);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Leaf nodes store their accumulated text in the shared stats and open the confirmation page.
     * Other nodes open a child browser page that shares the same stats and tutorial flag. Only the
     * progressive branch also sets this page's mFancyTransition, and only its tracking call is
     * wrapped so that a logging failure cannot stop the push.
     */
    public void onItemSelected(AWMessageBrowserListItem listItem, Taxonomy.Node node){
        JSONObject jsonObject = getStats().createJsonObject(node);

        if(node.isLeaf()){
            mFancyTransition = false;
            getStats().message = node.getAccumulated();
            AWMessageListenerService.trackEvent("Selected Message", jsonObject, getActivity());
            pushPage(new AWPageMessageConfirmation(mContact, node.getAccumulated(), getStats(), node, inTutorialRunThrough()));
        }
        else if(node.isDotDotDotNode()){
            try{
                AWMessageListenerService.trackEvent("Selected Progressive Node", jsonObject, getActivity());
            }
            catch(Exception e){
                AWException.log(e);
            }

            mFancyTransition = true;
            AWPageMessageBrowser page = new AWPageMessageBrowser(mContact, node, getStats(), inTutorialRunThrough());
            page.mFancyTransition = true;
            pushPage(page);
        }
        else{
            mFancyTransition = false;
            AWPageMessageBrowser page = new AWPageMessageBrowser(mContact, node, getStats(), inTutorialRunThrough());
            page.mFancyTransition = true;
            pushPage(page);
        }
    }

    /**
     * Width up to the branch point of the item tapped last. beginTransitioningBack reads it from
     * the other page to set this page's horizontal target.
     */
    public float getWidthBeforeBranch(){
        return mListItems.get(mSelectedItemIndex).getWidthUpToBranch();
    }

    @Override
    public void beginTransitioningBack(AWPageController other) {
        if(other instanceof AWPageMessageBrowser){
            float idealY = 0;

            if(mWatchType.equals(WatchType.Round)){
                DisplayMetrics displaymetrics = getActivity().getResources().getDisplayMetrics();
                idealY = ((displaymetrics.heightPixels / 2) - mListItems.get(0).getMeasuredHeight() / 2);
            }


            mBackTransitionStartY = getRootView().getTranslationY();

            // The horizontal target is set only on the top page; otherwise it stays at the 0 set
            // by onTransitionDone.
            if(mIsTopItem){
                mBackTransitionTargetX = ((AWPageMessageBrowser)other).getWidthBeforeBranch() - EXTRA_MARGIN_ON_CHILDREN;
            }

            //find the offset that needs to be added to scroll the list so that it aligns to lock up right
            float closestDistance = 10000;
            int[] screenPos = {0,0};
            for(int i = 0; i < mListItems.size(); i++){
                View listItem = mListItems.get(i);
                listItem.getLocationOnScreen(screenPos);
                float offset = screenPos[1] - idealY;

                if(Math.abs(offset) < closestDistance){
                    closestDistance = Math.abs(offset);
                    mBackTransitionTargetIndex = i;
                    mBackTransitionTargetY = -offset;
                }

            }
        }
    }

    @Override
    public void onTransitionInFromRight(float position, float windowWidth) {

        if(mFancyTransition){
            // The incoming page always animates its first item, whatever was tapped on the page
            // before.
            AWMessageBrowserListItem targetItem = mListItems.get(0);

            float pageX = position * windowWidth;

            // Cancels the page slide for item 0 and adds the branch width as the swipe completes;
            // with a 200 px branch width at |position| = 0.5 the item sits 100 px right of the page.
            float translationX = -pageX + ((targetItem.getWidthUpToBranch() + EXTRA_MARGIN_ON_CHILDREN) * Math.abs(position));
            targetItem.setTranslationX(translationX);
        }
    }

    @Override
    public void onTransitionOutToRight(float position, float windowWidth) {
        if(mFancyTransition){
            float pageX = position * windowWidth;
            AWMessageBrowserListItem targetItem = mListItems.get(mBackTransitionTargetIndex == -1 ? 0 : mBackTransitionTargetIndex);

            // lerpVal is 1 at the start of the swipe and 0 at the end, so the container moves from
            // the start translation to the target one; at |position| = 0.25 it is 75% start, 25% target.
            float lerpVal = 1f - Math.abs(position);

            float translationY = ((mBackTransitionStartY) * lerpVal) + (mBackTransitionTargetY * (1f - lerpVal));
            mContentContainer.setTranslationY(translationY);

            // -pageX cancels the page's own slide. The target X is then added in proportion to
            // progress, reaching its full value at |position| = 1.
            float translationX = -pageX + (mBackTransitionTargetX * Math.abs(position));

            targetItem.setTranslationX(translationX);
        }
    }

    @Override
    public void onTransitionOutToLeft(float position, float windowWidth) {

        if(mFancyTransition){

            float pageX = position * windowWidth;
            // The selected item cancels the page slide and moves left by its branch width scaled
            // by progress. A 200 px width at |position| = 0.5 places it 100 px left of its resting
            // spot.
            AWMessageBrowserListItem targetItem = mListItems.get(mSelectedItemIndex);
            targetItem.setTranslationX(-pageX - ((targetItem.getWidthUpToBranch() - EXTRA_MARGIN_ON_CHILDREN) * Math.abs(position)));
        }
    }

    @Override
    public void onTransitionInFromLeft(float position, float windowWidth) {
        if(mFancyTransition){
            float pageX = position * windowWidth;
            AWMessageBrowserListItem targetItem = mListItems.get(mSelectedItemIndex);
            // Restores the default colors that onClick changed, because the page is coming back
            // into view.
            targetItem.useDefaultColors();
            float offset = -pageX - ((targetItem.getWidthUpToBranch() - EXTRA_MARGIN_ON_CHILDREN) * Math.abs(position));
            targetItem.setTranslationX(offset);
        }
    }

    @Override
    public void onTransitionDone() {

        // Only the top page resets state. The selected item returns to x 0 with fully opaque text
        // after its branch.
        if(mIsTopItem){
            mListItems.get(mSelectedItemIndex).setTranslationX(0);
            mListItems.get(mSelectedItemIndex).setTextAlphaAfterBranch(255);
            // A 200 ms animation removes the leftover translation. Its end handler then scrolls to
            // maxScroll, the farthest point the ScrollView can reach, because centerOnItem found
            // that the target lay beyond it.
            if(mPastScrollLimit){
                //Snap back to original position
                final ObjectAnimator animator = new ObjectAnimator();
                animator.setDuration(200);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());

                animator.setPropertyName("translationY");
                animator.setFloatValues(mContentContainer.getTranslationY(), 0);
                animator.setTarget(mContentContainer);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        DisplayMetrics displaymetrics = getActivity().getResources().getDisplayMetrics();
                        final float maxScroll = (float)mContentContainer.getMeasuredHeight() - (float)displaymetrics.heightPixels;
                        mContentContainer.setTranslationY(0);
                        getRootView().setScrollY((int)maxScroll);
                        mPastScrollLimit = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
            }
            else{
                //Need to make sure we're resetting this to 0 no matter what since it may be visible sometimes.
                mContentContainer.setTranslationY(0);
            }

            // Colors are reset whether or not the snap-back animation runs.
            mListItems.get(mSelectedItemIndex).useDefaultColors();

            //Prep for next transition animation
            mSelectedItemIndex = 0;
            mBackTransitionStartY = 0;
            mBackTransitionTargetX = 0;
            mBackTransitionTargetY = 0;
            // -1 marks that no back target is chosen; onTransitionOutToRight maps it to item 0.
            mBackTransitionTargetIndex = -1;
        }
    }

    @Override
    public void addAnalyticsPropertiesOnBounce(JSONObject analyticsData) throws Exception {
        super.addAnalyticsPropertiesOnBounce(analyticsData);
        getStats().storeAnalyticsProperties(analyticsData, mTaxonomyNode);
    }
}
