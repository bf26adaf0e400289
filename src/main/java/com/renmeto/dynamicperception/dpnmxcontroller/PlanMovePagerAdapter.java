/*
 * Supplies the two plan-move pages to a ViewPager: a timelapse page and a video page, created once
 * with the adapter, in that order, and returned unchanged by getItem. Page titles are resolved
 * from each page's title resource at construction, so a Context is needed only then.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.google.common.collect.ImmutableList;

public class PlanMovePagerAdapter extends FragmentPagerAdapter {
	/**
	 * getItem returns these same instances on every call, which lets PlanMoveFragment cast and
	 * call into the live pages.
	 */
	private final ImmutableList<MainFragment> _pages = new ImmutableList.Builder<MainFragment>()
			.add(new PlanTimelapseFragment()).add(new PlanVideoFragment()).build();
	private final ImmutableList<String> _titles;

	public PlanMovePagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		// Titles are looked up in the same order as the pages, so index 0 is the timelapse title
		// and index 1 the video title.
		_titles = new ImmutableList.Builder<String>().add(context.getString(_pages.get(0).getTitleId()))
				.add(context.getString(_pages.get(1).getTitleId())).build();
	}

	@Override
	public Fragment getItem(int position) {
		return _pages.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return _titles.get(position);
	}

	@Override
	public int getCount() {
		return _pages.size();
	}
}
