/*
 * Shows GuideModel's pages in a ViewPager, one inflated view per page with its image, title and
 * description. Each page change runs updateButtons, so the back button and the next/finish label
 * follow the current position. onClick moves one page either way, and next on the last page closes
 * the activity.
 */
package com.selsator.remotecontrolcollectionpro;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsator.remotecontrolcollectionpro.wizard.model.BranchPage;
import com.selsator.remotecontrolcollectionpro.wizard.model.PageList;

/**
 * The setup guide: GuideModel's pages one at a time. Next on the last page finishes the guide.
 */
public class GuideActivity extends FragmentActivity {

	GlobalClass global;
	PageList mPages;
	ViewPager mPager;
	Button mPrevButton, mNextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		global = (GlobalClass) getApplicationContext();
		// mPages must be set before the adapter is attached, because getCount and instantiateItem
		// read it.
		mPages = new GuideModel(this, global).getPages();

		mPrevButton = (Button) findViewById(R.id.prev_button);
		mNextButton = (Button) findViewById(R.id.next_button);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				BranchPage page = mPages.get(position);
				View view = getLayoutInflater().inflate(R.layout.guide_page, container, false);
				((ImageView) view.findViewById(R.id.image)).setImageResource(page.getImageResource());
				((TextView) view.findViewById(android.R.id.title)).setText(page.getTitle());
				((TextView) view.findViewById(R.id.description)).setText(page.getDescription());
				// The view is added here because inflate was told not to attach it. The view
				// itself is returned as the page key, which is why isViewFromObject compares by
				// identity and destroyItem can remove it.
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButtons();
			}
		});
		// The listener runs only on later page changes, so this call sets the buttons for the
		// first page.
		updateButtons();
	}

	public void onClick(View v) {
		int position = mPager.getCurrentItem();
		if (v == mPrevButton) {
			mPager.setCurrentItem(position - 1);
		} else if (v == mNextButton) {
			// Example with three pages: at position 2 next finishes, and at 0 or 1 it moves to 1
			// or 2.
			if (position == mPages.size() - 1) {
				finish();
			} else {
				mPager.setCurrentItem(position + 1);
			}
		}
	}

	void updateButtons() {
		int position = mPager.getCurrentItem();
		// Back is disabled on the first page, so this button never makes onClick ask for position
		// -1.
		mPrevButton.setEnabled(position > 0);
		mNextButton.setText(position == mPages.size() - 1 ? R.string.finish : R.string.next);
	}
}
