/*
 * Builds a tabbed home screen of five pages in fixed order (home, flights, offers, companion,
 * more) and feeds them to ViewPagerAdapter on a NonSwipeableViewPager, with a SlidingTabLayout
 * bound to that pager. onCreateView creates the pages, wires the tabs and sets the ContentActivity
 * action bar title from the selected position. onResume replaces every page with a fresh instance,
 * refilling the same list that was passed to the adapter, and then notifies the adapter. The
 * static ContentActivity.isHome flag is set true while the view is built and false on resume.
 */
package com.dranerel.garudaindonesiaairlines.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.ViewPagerAdapter;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.view.NonSwipeableViewPager;
import me.architania.archlib.view.tab.SlidingTabLayout;

public class ViewPagerFragment extends Fragment {

    private NonSwipeableViewPager mViewPager;
    public ViewPagerAdapter mViewAdapter;
    /**
     * Pages by tab index, 0 = home through 4 = more. This same list object is handed to the
     * adapter and is cleared and refilled in onResume.
     */
    private List<Fragment> fragments;

    private HomeFragment homeFragment;
    private FlightFrame flightFrame;
    private OfferFrame offerFrame;
    private CompanionFrame companionFrame;
    private MoreFragment moreFragment;

    /**
     * Overwritten with the pager's current item on every onPageScrolled call, so it holds the page
     * that was showing when scrolling last fired.
     */
    private int prevSelectedTab = 0;

    private SlidingTabLayout mSlidingTabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_viewpager, container, false);

        Logger.log("ViewPagerFragment onCreateView! ");

        // Keeps this fragment instance, and so its fields, across configuration changes while its
        // view is recreated.
        setRetainInstance(true);

        // Initialize the ViewPager and set an adapter
        mViewPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);

        // Must run before the adds below, or the list would receive null page fields.
        generateMainFragment();

        fragments = new ArrayList<Fragment>();

        fragments.add(homeFragment);
        fragments.add(flightFrame);
        fragments.add(offerFrame);
        fragments.add(companionFrame);
        fragments.add(moreFragment);

        mViewAdapter = new ViewPagerAdapter(getActivity(), getFragmentManager(),
                fragments);

        mViewPager.setAdapter(mViewAdapter);

        // With five pages, a limit of 5 keeps every page alive instead of destroying pages far
        // from the current one.
        mViewPager.setOffscreenPageLimit(5);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

        // The tab strip reads its pages from the pager, so the adapter has to be set on the pager
        // first.
        mSlidingTabLayout.setViewPager(mViewPager);

        try {
            // onResume sets this back to false, and onResume runs after onCreateView, so it is
            // true only between view creation and resume.
            ContentActivity.isHome = true;

            new Session(getActivity());

            // The listener is registered through the tab layout, not directly on the pager.
            mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                    // Fires repeatedly during a scroll, before the new page settles, so it records
                    // the page being left.
                    setPrevSelectedTab(getmViewPager().getCurrentItem());
                }

                @Override
                public void onPageSelected(int position) {
                    // Selection callbacks can arrive after the fragment has detached, when there
                    // is no activity to retitle.
                    if (ViewPagerFragment.this.getActivity() != null) {

                        // Kept as the title for any position outside 0–4.
                        String title = "Garuda Indonesia";

                        switch (position) {
                            case 0:
                                title = "Home";
                                break;
                            case 1:
                                title = "Flights";
                                break;
                            case 2:
                                title = "Offers";
                                break;
                            case 3:
                                title = "My Flight Companion";
                                break;
                            case 4:
                                title = "More Info";
                                break;
                        }
                        ((ContentActivity) ViewPagerFragment.this.getActivity())
                                .getSupportActionBar().setTitle(title);
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Any arguments bundle, even an empty one, opens the flights tab (index 1). Its contents
        // are not read.
        Bundle extras = getArguments();
        if (extras != null) {
            mViewPager.setCurrentItem(1);
        }


        return view;
    }


    @Override
    public void onResume() {

        super.onResume();

        Logger.log("ViewPagerFragment onResume");
        try {

            // Runs on every resume, including the first one right after onCreateView, so all five
            // pages are replaced with new instances each time.
            fragments.clear();

            generateMainFragment();

            fragments.add(homeFragment);
            fragments.add(flightFrame);
            fragments.add(offerFrame);
            fragments.add(companionFrame);
            fragments.add(moreFragment);

            if (getActivity() != null) {
                // The adapter refresh is posted to the UI thread, and is skipped when the fragment
                // is detached.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mViewAdapter.notifyDataSetChanged();
                    }
                });
            }

            try {
                ContentActivity.isHome = false;
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }


    /**
     * Each call creates new instances and overwrites the previous page fields.
     */
    private void generateMainFragment() {
        homeFragment = HomeFragment.newInstance();

        flightFrame = new FlightFrame();
        offerFrame = new OfferFrame();
        companionFrame = new CompanionFrame();
        moreFragment = new MoreFragment();
    }

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment.
     */
    public ViewPagerFragment() {
        super();
    }

    @Override
    public void onDestroy() {
        Logger.log("ViewPagerFragment onDestroy!");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Logger.log("ViewPagerFragment onLowMemory!");

        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        Logger.log("ViewPagerFragment onDestroyView!");
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.log("ViewPagerFragment onHiddenChanged!");
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDetach() {
        Logger.log("ViewPagerFragment onDetach!");
        super.onDetach();
    }

    public NonSwipeableViewPager getmViewPager() {
        return mViewPager;
    }

    public void setmViewPager(NonSwipeableViewPager mViewPager) {
        this.mViewPager = mViewPager;
    }

    public int getPrevSelectedTab() {
        return prevSelectedTab;
    }

    public void setPrevSelectedTab(int prevSelectedTab) {
        this.prevSelectedTab = prevSelectedTab;
    }


}
