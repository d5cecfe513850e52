/*
 * Lists the messages saved as shortcuts for one contact. Tapping one records it in the shared
 * stats and pushes a confirmation page that sends it. Each message gets its own pre-built,
 * pre-measured list item in mListItems, and the adapter hands those views out directly. With no
 * messages, a placeholder view is shown instead of the list. On round watches, spacer header and
 * footer views are sized so the first and last items can sit at the screen's vertical center, and
 * a repeating runnable keeps reshaping each item for the round screen.
 */
package com.cymenex.androidwear.UI.pages;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.AWPageController;
import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.androidwear.UI.views.AWListTextView;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchType;

import java.util.ArrayList;

/**
 * Used for viewing the messages saved as shortcuts on
 * the watch.
 */
public class AWPageShortcuts extends AWPageController {

    /**
     * Shortcut texts in list order. Tapped positions index into this list after subtracting the
     * header views.
     */
    private ArrayList<String> mMessages;

    private ListView mListView;
    private Handler mHandler;
    /**
     * One view per message, in the same order as mMessages. Filled in createView and used as the
     * adapter's data.
     */
    protected ArrayList<AWListTextView> mListItems = new ArrayList<AWListTextView>();
    private AWContact mContact;

    public AWPageShortcuts(AWContact contact, ArrayList<String> messages, Taxonomy.UserBehaviorStats stats, boolean runAsDemo) {
        super(stats, runAsDemo);
        this.mContact = contact;
        this.mMessages = messages;
    }

    @Override
    public AWTutorial.Screen getScreenId() {
        return AWTutorial.Screen.WATCH_SHORTCUTS;
    }

    @Override
    public View createView(Activity activity, WatchType type) {
        LayoutInflater inflater = activity.getLayoutInflater();
        int layoutResID;
        if (type.equals(WatchType.Round)) layoutResID = R.layout.shortcuts_browser_round;
        else layoutResID = R.layout.shortcuts_browser_rect;
        View contents = inflater.inflate(layoutResID, null, false);

        View noShortcutsView = contents.findViewById(R.id.layout_no_shortcuts);
        if (mMessages.size() > 0) {
            noShortcutsView.setVisibility(View.GONE);

            mListView = (ListView) contents.findViewById(R.id.shortcuts_browser_list_view);
            mListView.setAdapter(new TextViewAdapter());

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Subtracts the header count because on round watches a spacer header takes
                    // position 0. For example, tapping the first message gives position 1 and
                    // index 0.
                    String message = mMessages.get(position - mListView.getHeaderViewsCount());

                    // Records the chosen text in the shared stats object, which is also handed to
                    // the confirmation page.
                    getStats().message = message;
                    AWMessageListenerService.trackEvent("Selected Shortcut", getStats().createJsonObject(null), getActivity());

                    // push the confirmation page, which sends the text message.
                    pushPage(new AWPageMessageConfirmation(mContact, message, getStats(), null, inTutorialRunThrough()));
                }
            });

            for (String message : mMessages) {
                // Items are inflated up front rather than in the adapter, so every message has a
                // view before the list is drawn.
                AWListTextView tv = (AWListTextView) View.inflate(getActivity(), R.layout.shortcuts_browser_list_item, null);
                tv.setText(message);
                // Measured now so the round-watch header and footer below can use
                // getMeasuredHeight.
                tv.measure(mListView.getWidth(), 1000);
                mListItems.add(tv);
            }

            if (type.equals(WatchType.Round)) {
                // add a header and a footer view that match the curved layout.
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                int centerY = metrics.heightPixels / 2;
                // Example: on a 320-pixel-tall screen with a 60-pixel first item, the header is
                // 160 - 30 = 130 pixels, which puts that item's middle at 160 when the list is
                // scrolled to the top.
                int headerHeight = centerY - mListItems.get(0).getMeasuredHeight() / 2;
                // The same rule applies to the last item, so it can reach the center when the list
                // is scrolled to the bottom.
                int footerHeight = centerY - mListItems.get(mListItems.size() - 1).getMeasuredHeight() / 2;

                LinearLayout viewHeader = new LinearLayout(getActivity());
                viewHeader.setOrientation(LinearLayout.HORIZONTAL);
                viewHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
                // Passing false as the selectable flag keeps the spacer from responding to taps.
                mListView.addHeaderView(viewHeader, null, false);

                LinearLayout viewFooter = new LinearLayout(getActivity());
                viewFooter.setOrientation(LinearLayout.HORIZONTAL);
                viewFooter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
                mListView.addFooterView(viewFooter, null, false);

                final DisplayMetrics finalMetrics = metrics;

                // Re-applies adjustForRoundWatch to every item every 16 ms, about 60 times a
                // second, while the page is on screen. Each run schedules the next.
                mHandler = new Handler();
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        for (AWListTextView text : mListItems) {
                            text.adjustForRoundWatch(finalMetrics.widthPixels, finalMetrics.heightPixels);
                        }
                        mHandler.postDelayed(this, 16);
                    }
                };
                postWhileAttached(contents, mHandler, r);
            }
        }
        else {
            // An empty list shows only the placeholder, and no adapter or round-watch runnable is
            // set up.
            noShortcutsView.setVisibility(View.VISIBLE);
        }

        return contents;
    }

    @Override
    public void onPushed(Activity activity, WatchType type, AWTutorialOverlay overlay) {
        super.onPushed(activity, type, overlay);
        AWMessageListenerService.trackEvent("Shortcuts Pushed", getStats().createJsonObject(null), getActivity());
    }

    /**
     * Serves the pre-built views in mListItems. Positions here count only real items, because
     * ListView places the header and footer around the adapter's items.
     */
    class TextViewAdapter extends BaseAdapter {
        public TextViewAdapter() {
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and returns the stored view for the position, so scrolling never
            // rebinds text.
            return mListItems.get(position);
        }
    }
}
