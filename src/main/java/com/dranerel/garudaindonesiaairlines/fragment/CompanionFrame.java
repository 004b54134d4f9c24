/*
 * Hosts the companion tab, which is tab index 3. After its view is built, it fills
 * frame_companion_layout through the child fragment manager. It shows Companion1i when the Session
 * reports a login and Companion1 otherwise. It also clears ContentActivity.isHome. newInstance
 * hands out one static instance, created on the first call.
 */
package com.dranerel.garudaindonesiaairlines.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.sub.Companion1;
import com.dranerel.garudaindonesiaairlines.fragment.sub.Companion1i;
import com.dranerel.garudaindonesiaairlines.session.Session;

public class CompanionFrame extends BaseFragment {

	private ViewGroup container;

	/**
	 * Filled on the first newInstance call and returned by every later call.
	 */
	private static CompanionFrame instance;

	public static CompanionFrame newInstance()
	{
		if (instance == null)
			instance = new CompanionFrame();
		return instance;
	}

	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		setTabIndex(3);
		final View view = inflater.inflate(R.layout.frame_companion, container, false);
		// Kept so the logged-out branch in onViewCreated can hand the parent container to
		// Companion1.
		this.container = container;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

		Session session = new Session(getActivity());
		if (session.is_login()) {
			Companion1i companion1i;
			// If the child manager already holds a fragment tagged "companion1i", that fragment is
			// put back instead of a new one, so its state carries over when the view is rebuilt.
			if (getChildFragmentManager().findFragmentByTag("companion1i") != null)
				companion1i = (Companion1i)getChildFragmentManager().findFragmentByTag("companion1i");
			else
				companion1i = new Companion1i(getActivity(), (ViewGroup)view);
			transaction.replace(R.id.frame_companion_layout, companion1i, "companion1i");
		}
		else
			transaction.replace(R.id.frame_companion_layout, new Companion1(getActivity(), container));
		transaction.commit();
		try
		{
			// Tells ContentActivity that the home tab is no longer the one showing.
			ContentActivity.isHome = false;
		}
		catch(Exception e)
		{}
	}
}
