package com.dranerel.garudaindonesiaairlines.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments shown inside the main tabs. Each one records the index of the tab it
 * belongs to (0 Home, 1 Flights, 2 Offers, 3 Companion, 4 More).
 */
public class BaseFragment extends Fragment {

	private int tabIndex;

	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}
}
