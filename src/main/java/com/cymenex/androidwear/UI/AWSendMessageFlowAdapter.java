/*
 * Keeps the send-message flow as a stack of page controllers and shows it in a ViewPager, with
 * each index in the list equal to its pager position. pushPage adds a page and animates forward;
 * popPage animates back one position. onPageSelected then removes the dropped top page, updates
 * the top-item flags and the tutorial overlay, and logs analytics. The same object is the pager's
 * adapter, page-change listener and page transformer. mTransitioningForward, set by pushPage and
 * cleared when scrolling goes idle, tells transformPage and onPageScrolled which direction the
 * current animation runs.
 */
package com.cymenex.androidwear.UI;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cymenex.androidwear.Services.AWMessageListenerService;
import com.cymenex.androidwear.UI.tutorial.AWTutorialOverlay;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.models.WatchType;

import java.util.ArrayList;

import org.json.JSONObject;

public class AWSendMessageFlowAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
	private ViewPager mViewPager;
	private Activity mActivity;
	private WatchType mWatchType;
	private AWTutorialOverlay mTutorialOverlay;
	
	/**
	 * This must be set before the pager animates so the transformer picks the forward callbacks.
	 */
	private boolean mTransitioningForward = false;
	private boolean mInTransition = false;
	/**
	 * Starts at -1, and resetWithRoot sets it back, so the first selection of a root page at
	 * position 0 is never treated as a repeat.
	 */
	private int mLastSelectedPage = -1;
	
	/**
	 * The last element is the top page; the pager shows exactly these pages.
	 */
	private ArrayList<AWPageController> mPages = new ArrayList<AWPageController>();
	
	public AWSendMessageFlowAdapter(Activity activity, WatchType watchType, AWPageController firstPage, AWTutorialOverlay tutorialOverlay) {
		mWatchType = watchType;
		mActivity = activity;
		mTutorialOverlay = tutorialOverlay;
		
		firstPage.init(activity, watchType, this);
		mPages.add(firstPage);
	}
	
	public void setTutorialOverlay(AWTutorialOverlay tutorialOverlay) {
		mTutorialOverlay = tutorialOverlay;
	}
	
	/**
	 * Logs the close against the top page. A page that didn't convert is a bounce and may add its
	 * own properties.
	 */
	private void trackOnClose() {
		try {
			if (mPages.size() > 0) {
				AWPageController curPage = mPages.get(mPages.size() - 1);
				JSONObject jsonObject = new JSONObject();
				boolean hasConverted = curPage.didUserConvert();
				jsonObject.put("Bounced", !hasConverted);
				jsonObject.put("Converted", hasConverted);
				jsonObject.put("Page", curPage.getClass().getSimpleName());
				
				if (!hasConverted) {
					curPage.addAnalyticsPropertiesOnBounce(jsonObject);
				}
				
				AWMessageListenerService.trackEvent("SendMessageFlow Closed", jsonObject, mActivity);
			}
		} catch (Exception e) {
			AWException.log(e);
		}
	}
	
	public void onActivityPaused() {
		trackOnClose();
	}
	
	public void onActivityFinish() {
	}
	
	public void setWatchType(WatchType watchType) {
		mWatchType = watchType;
	}
	
	/**
	 * Replaces the whole stack with a single page and clears the last selection, so position 0
	 * fires as new.
	 */
	public void resetWithRoot(AWPageController page) {
		mPages.clear();
		page.init(mActivity, mWatchType, this);
		page.setIsTopItem(true);
		mPages.add(page);
		mLastSelectedPage = -1;
		notifyDataSetChanged();
	}
	
	public AWPageController getTopPage() {
		int numPages = mPages.size();
		if (numPages > 0) {
			return mPages.get(numPages - 1);
		} else {
			return null;
		}
	}
	
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// With a limit of 10, a stack up to about 11 pages deep keeps every page view attached
		// while paging.
		mViewPager.setOffscreenPageLimit(10);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setPageTransformer(false, this);        
	}
	
	/**
	 * Every other page loses its top flag. The new page is initialised and added, then the pager
	 * animates to the new last index, which reaches onPageSelected's forward branch.
	 */
	public void pushPage(AWPageController controller) {
		for (AWPageController page : mPages) {
			page.setIsTopItem(false);
		}
		
		mTransitioningForward = true;
		controller.init(mActivity, mWatchType, this);
		controller.setIsTopItem(true);
		mPages.add(controller);
        notifyDataSetChanged();

        mViewPager.setCurrentItem(getCount() - 1, true);
	}
	
	public void popPage(AWPageController controller) {
		// Only the current top page may pop. The pager moves back one position, and onPageSelected
		// then removes the page. A lone root page finishes the activity instead.
		if (mPages.size() > 1 && mPages.get(mPages.size() - 1) == controller) {
			mViewPager.setCurrentItem(getCount() - 2, true);
		} else if (mPages.size() == 1 && mPages.get(0) == controller) {
			mActivity.finish();
		} else {
			AWLog.e("Out of order page popping");
		}
	}
	
	@Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < mPages.size(); i++) {
        	AWPageController page = mPages.get(i);
            if (page.getRootView() == object) {
                return i;
            }
        }

        return POSITION_NONE;
    }
	
	@Override
	public int getCount() {
        return mPages.size();
    }
	
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		if (position >= mPages.size()) {
			AWLog.e("UNINITIALIZED PAGE");
			return null;
		}

		container.addView(mPages.get(position).getRootView());
		
		// Setting the adapter doesn't report the first item as selected, so the root page is
		// selected by hand. mLastSelectedPage stops repeat calls.
		if (position == 0) {
			onPageSelected(0);
		}
        
        return mPages.get(position).getRootView();
    }

	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
       container.removeView((View)object);
    }
	
	@Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Detect start of transition
		if (!mInTransition && mPages.size() > 1) {
			mInTransition = true;
			
			if (!mTransitioningForward) {
				mPages.get(mPages.size() - 1).beginTransitioningBack(mPages.get(mPages.size() - 2));
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		mInTransition = false;
		
		// A repeat selection of the same position is ignored, so one move is handled only once.
		if (position == mLastSelectedPage) {
			return;
		} else {
			mLastSelectedPage = position;
		}
		
		// A position below the last index means the user went back. For example, with three pages,
		// selecting 1 drops the page at index 2 and makes index 1 the top. Only one page is
		// removed per selection.
		if (position < getCount() - 1) {
			// Navigated back: drop the page that was on top
			AWPageController backPage = mPages.get(mPages.size() - 1);
			
			backPage.onNavigatedBack();
			
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Page", backPage.getClass().getSimpleName());
				backPage.addAnalyticsPropertiesOnBounce(jsonObject);
				AWMessageListenerService.trackEvent("Navigated Back From Page", jsonObject, mActivity);
			} catch (Exception e) {
				AWException.log(e);
			}
			
			mPages.remove(mPages.size() - 1);
			
			for (int i = 0; i < mPages.size(); i++) {
				AWPageController page = mPages.get(i);
				page.setIsTopItem(i == mPages.size() - 1);
			}
			mPages.get(mPages.size() - 1).onTransitionDone();
			
			notifyDataSetChanged();
			
			mTutorialOverlay.onLeftScreen();			
		} else {
			// Forward arrival notifies the new top page and, if it exists, the page under it, at
			// most two pages.
			for (int i = mPages.size() - 1; i >= mPages.size() - 2 && i >= 0; i--) {
				mPages.get(i).onTransitionDone();
			}
			
			mTutorialOverlay.onEnteredScreen(mActivity, mPages.get(position).getScreenId());
			mPages.get(position).onPushed(mActivity, mWatchType, mTutorialOverlay);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// An idle pager ends any move, so a later swipe without a push counts as backward.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			mTransitioningForward = false;
			mInTransition = false;
		}
	}

	@Override
	public void transformPage(View view, float position) {
		float width = mViewPager.getMeasuredWidth();
		
		// A single root page is animated only as the moving top page. Its direction comes from
		// mTransitioningForward.
		if (mPages.size() < 2) {
			if (mPages.size() == 0) {
				AWLog.e("No Page in MessageFlowAdapter");
			} else {
				AWPageController page = mPages.get(0);
				if (page.getRootView() == view) {
					if (mTransitioningForward) {
						page.onTransitionInFromRight(position, width);
					} else {
						page.onTransitionOutToRight(position, width);
					}
				} else {					
					AWLog.e("Unknown view transitioning");
				}
			}
			
			return;
		}
			
		// Only the top two pages animate: the top page comes in or goes out to the right, and the
		// one below goes out or comes in from the left. Deeper pages are left alone.
		AWPageController page = mPages.get(mPages.size() - 1);
		if (view == page.getRootView()) {
			if (mTransitioningForward) {
				page.onTransitionInFromRight(position, width);
			} else {
				page.onTransitionOutToRight(position, width);
			}
		} else {			
			page = mPages.get(mPages.size() - 2);
			if (view == page.getRootView()) {
				if (mTransitioningForward) {
					page.onTransitionOutToLeft(position, width);
				} else {
					page.onTransitionInFromLeft(position, width);
				}
			}
		}
	}
}
