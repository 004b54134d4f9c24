/*
 * Hosts the flight tab, which is tab index 1, and is handed out as a single static instance by
 * newInstance. Each onCreateView inflates frame_flight and commits a BookFligth1 tagged
 * "bookStep1" into its frame_flight_layout.
 */
package com.dranerel.garudaindonesiaairlines.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.sub.BookFligth1;

public class FlightFrame extends BaseFragment {
	private static FlightFrame instance;

	public static FlightFrame newInstance()
	{
		if (instance == null)
			instance = new FlightFrame();
		return instance;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		setTabIndex(1);
		// Keeps this fragment object across configuration changes instead of letting the framework
		// rebuild it.
		setRetainInstance(true);
		final View view = inflater.inflate(R.layout.frame_flight, container, false);
		
		try
		{
			// Uses this fragment's own fragment manager, not the child manager. Any exception from
			// the transaction is printed, and the view is still returned.
			final FragmentManager fragmentManager = this.getFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			
			final View frameLayout = view.findViewById(R.id.frame_flight_layout);
			// If the inflated layout has no FrameLayout with this id, the transaction is committed
			// with nothing in it.
			if (frameLayout != null && frameLayout instanceof FrameLayout) {
				BookFligth1 booklayout = new BookFligth1();
				fragmentTransaction.replace(frameLayout.getId(), booklayout, "bookStep1");
			}
			fragmentTransaction.commit();
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return view;
	}
}
