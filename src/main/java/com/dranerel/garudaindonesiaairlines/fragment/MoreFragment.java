/*
 * Shows a fixed menu list and opens one of five information activities according to the tapped
 * row's position. newInstance hands out a single shared instance, created on first use. Each view
 * creation passes 4 to setTabIndex and clears ContentActivity.isHome, and each resume writes true
 * to the session's "isFirst" entry.
 */
package com.dranerel.garudaindonesiaairlines.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.dranerel.garudaindonesiaairlines.BaggageInfoActivity;
import com.dranerel.garudaindonesiaairlines.ContactCenterActivity;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.FaqActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.SpecialAssistanceActivity;
import com.dranerel.garudaindonesiaairlines.TravelInsuranceActivity;
import com.dranerel.garudaindonesiaairlines.adapter.MoreAdapter;
import com.dranerel.garudaindonesiaairlines.session.Session;

import me.architania.archlib.view.ExpandableHeightListView;

public class MoreFragment extends BaseFragment {
	/**
	 * Once it has been created, newInstance returns this same object on every call.
	 */
	private static MoreFragment instance;
	private Session session;

	public static MoreFragment newInstance() {
		if (instance == null) { instance = new MoreFragment(); }
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		session = new Session(getActivity());
		setTabIndex(4);
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		ExpandableHeightListView elvMore = (ExpandableHeightListView) view.findViewById(R.id.listMore);
		MoreAdapter adapter = new MoreAdapter(getActivity());
		elvMore.setAdapter(adapter);
		elvMore.setExpanded(true);
		elvMore.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 4 open activities in a fixed order, which must match the row
				// order MoreAdapter produces; any other position does nothing.
				switch(position){
					case 0:
						Intent baggageInfoIntent = new Intent(getActivity(), BaggageInfoActivity.class);
						startActivity(baggageInfoIntent);
						break;
					case 1:
						Intent travelInsuranceIntent = new Intent(getActivity(), TravelInsuranceActivity.class);
						startActivity(travelInsuranceIntent);
						break;
					case 2:
						Intent specialAssistanceIntent = new Intent(getActivity(), SpecialAssistanceActivity.class);
						startActivity(specialAssistanceIntent);
						break;
					case 3:
						Intent faqIntent = new Intent(getActivity(), FaqActivity.class);
						startActivity(faqIntent);
						break;
					case 4:
						Intent contactCenterIntent = new Intent(getActivity(), ContactCenterActivity.class);
						startActivity(contactCenterIntent);
						break;
				}
			}
		});
		
		// The static flag is cleared, and any exception from it is swallowed.
		try{ContentActivity.isHome = false;} catch(Exception e){};
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not just the first, so the session value is reset to true each
		// time this screen returns.
		session.createSessionBoolean("isFirst", true);
	}
}
