package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter for the five main tabs. It reads the caller's fragment list directly, and keeps the
 * default getItemPosition, so a page that already exists is kept when the list is refilled and
 * notifyDataSetChanged is called.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private List<Fragment> fragments;
    /**
     * Tab titles in page order, the same titles ViewPagerFragment puts in the action bar.
     */
    private String[] titles = {"Home", "Flights", "Offers", "My Flight Companion", "More Info"};

    public ViewPagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
