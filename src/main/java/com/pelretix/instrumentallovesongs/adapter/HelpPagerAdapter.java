/*
 * Hands a ViewPager a fixed list of fragments, one page per entry. Only the page on screen is
 * moved up to the resumed state.
 */
package com.pelretix.instrumentallovesongs.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages a fixed list of fragments.
 */
public class HelpPagerAdapter extends FragmentPagerAdapter
{
	private final ArrayList<Fragment> fragments;

	public HelpPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments)
	{
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		// The list is kept by reference, so changes to it show only after notifyDataSetChanged.
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position)
	{
		return fragments.get(position);
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}
}
