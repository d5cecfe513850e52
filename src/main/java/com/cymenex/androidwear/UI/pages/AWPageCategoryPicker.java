/*
 * Shows one level of a category taxonomy as an icon grid: each child of the root node becomes a
 * cell, and tapping a cell records an analytics event and pushes a message browser page for that
 * child. The grid adapter and the click handler both index the same children list by position, so
 * cell order always matches the node order. During the tutorial run, taps on any category other
 * than "Positive" are ignored.
 */
package com.cymenex.androidwear.UI.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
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
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchType;

import java.util.ArrayList;

import org.json.JSONObject;

public class AWPageCategoryPicker extends AWPageController {

	private AWContact mContact;
	private Taxonomy.Node mRootNode;
	/**
	 * Stays Mystery until createView copies in the real watch type; the adapter reads it when it
	 * is built.
	 */
	private WatchType watchType = WatchType.Mystery;
	private GridView mGridview;
	private Point screenSize = new Point();


	public AWPageCategoryPicker(AWContact contact, Taxonomy.Node rootNode, Taxonomy.UserBehaviorStats stats, boolean inTutorialRunThrough) {
		super(stats, inTutorialRunThrough);

		mContact = contact;
		mRootNode = rootNode;
	}

	/**
	 * Static and independent of any page instance: it walks every resource URI in the taxonomy and
	 * warms the asset cache for each.
	 */
	public static void preloadAssets(Context ctx) {
		Taxonomy taxonomy = Taxonomy.getTaxonomy(ctx);
		ArrayList<String> icons = taxonomy.getResourceUris();
		for (String icon : icons) {
			AssetRepository.preloadBitmap(ctx, icon);
		}
	}

	@Override
	public AWTutorial.Screen getScreenId() {
		return AWTutorial.Screen.WATCH_CATEGORIES;
	}

	@Override
	public View createView(final Activity activity, WatchType wtType) {

		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getSize(screenSize);

		watchType = wtType;

		// Round watches get the round icon layout; every other watch type, including Mystery,
		// falls through to the rectangular one.
		View contentView = activity.getLayoutInflater().inflate(wtType.equals(WatchType.Round) ? R.layout.icon_picker_round : R.layout.icon_picker_rect, null, false);
		mGridview = (GridView) contentView.findViewById(R.id.categoriesGridView);
		// mGridview is assigned on the line above and screenSize and watchType are filled just
		// before, so the adapter's constructor sees all three set.
		mGridview.setAdapter(new CategoryAdapter(getActivity()));
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position maps straight into the root's children, the same list CategoryAdapter
				// counts and draws from.
				Taxonomy.Node nextNode = mRootNode.getChildren().get(position);
				if (inTutorialRunThrough() && !nextNode.getDisplay().equals("Positive")) {
					return; // only the "Positive" category can be selected during the tutorial run
				}

				// An analytics failure is only logged, so navigation to the next page still
				// happens.
				try {
					JSONObject properties = new JSONObject();
					properties.put("Category", nextNode.getDisplay());
					properties.put("Tutorial Run", inTutorialRunThrough());
					AWMessageListenerService.trackEvent("Selected Category", properties, getActivity());
				} catch (Exception e) {
					AWException.log(e);
				}

				pushPage(new AWPageMessageBrowser(mContact, nextNode, getStats(),inTutorialRunThrough()));
			}
		});

		return contentView;
	}

	@Override
	public void onPushed(Activity act, WatchType wtType, AWTutorialOverlay tutorialOverlay) {
		super.onPushed(act,wtType,tutorialOverlay);

		try {
			AWMessageListenerService.trackEvent("Category Picker Pushed", getStats().createJsonObject(null), getActivity());
		} catch(Exception e) {
			AWException.log(e);
		}

	}

    @Override
    public void addAnalyticsPropertiesOnBounce(JSONObject properties) throws Exception {

        // The parent's properties go in first, then the stats add their own for the current root
        // node.
        super.addAnalyticsPropertiesOnBounce(properties);

        // Record what we know
        getStats().storeAnalyticsProperties(properties, mRootNode);
    }

	class CategoryAdapter extends IconSelectorAdapter {
		public CategoryAdapter(Context c) {
			// Passes the child count up front so the base adapter can size its cells for this many
			// icons.
			super(c,watchType,screenSize, mGridview, mRootNode.getChildren().size());
		}

		@Override
		public int getCount() {
			// Read live from the node on every call rather than cached.
			return mRootNode.getChildren().size();
		}

		@Override
		protected String getIconUri(int position) {
			Taxonomy.Node node = mRootNode.getChildren().get(position);
			return node.getCategoryIconUri();
		}

	}
}
