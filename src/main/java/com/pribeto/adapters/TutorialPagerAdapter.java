/*
 * Serves four fixed layouts to a ViewPager. Each page is inflated when the pager asks for it and
 * removed when the pager drops it, and the page view itself is the key the pager tracks.
 */
package com.pribeto.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribeto.handheld_20131127.R;

/**
 * Tutorial's four pages. Their buttons call Tutorial's handlers (android:onClick), so pages are
 * inflated with the pager's context.
 */
public class TutorialPagerAdapter extends PagerAdapter {

	static final int[] PAGES = { R.layout.tutorial_page_1, R.layout.tutorial_page_2, R.layout.tutorial_page_3,
			R.layout.tutorial_page_4 };

	@Override
	public int getCount() {
		return PAGES.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated with attachToRoot false and then added by hand, so the page view itself, not
		// the container, is returned as the key.
		View page = LayoutInflater.from(container.getContext()).inflate(PAGES[position], container, false);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the view as its own key.
		return view == object;
	}
}
