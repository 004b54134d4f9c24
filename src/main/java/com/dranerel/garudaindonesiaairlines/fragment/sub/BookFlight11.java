/*
 * Shows a transaction-failed screen in the booking flow under the "Confirmation" title. Retry
 * steps back one screen. Cancel clears the whole back stack and drops the "booking" entry from
 * Session. onStart reports this screen to Google Analytics each time the fragment starts.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.session.Session;

public class BookFlight11 extends BaseFragment {

	private Session session;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTabIndex(1);
		((ContentActivity) getActivity()).getSupportActionBar().setTitle("Confirmation");
		
		// A Session is created on each view creation so the cancel handler below can remove the
		// booking entry through it.
		session = new Session(getActivity());
		
		View view = inflater.inflate(R.layout.fragment_flight_11_trx_failed, null, false);
		
		Button retry = (Button) view.findViewById(R.id.buttonRetry);
		Button cancel = (Button) view.findViewById(R.id.buttonCancel);
		
		retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pops only the top back-stack entry, returning to whichever fragment was shown
				// before this one.
				getFragmentManager().popBackStack();
			}
			
		});
		
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
				// Pops are applied asynchronously, so the session removal on the next line runs
				// before they take effect.
				getFragmentManager().popBackStack (null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				session.removeSession("booking");
				getFragmentManager().popBackStack();
			}
			
		});
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		String strScreenName = getActivity().getResources().getString(R.string.booking_failed);
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity) getActivity());

		// "&cd" is the screen-name field, so the app-view hit sent next carries the text of
		// R.string.booking_failed.
		easyTracker.set("&cd", strScreenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
}
