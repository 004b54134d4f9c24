/*
 * Hosts the offer tab: newInstance hands out one shared instance held in a static field, and each
 * time the view is created it sets tab index 2, inflates frame_offer and places a new Offer1 child
 * into frame_offer_layout through the child fragment manager.
 */
package com.dranerel.garudaindonesiaairlines.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.sub.Offer1;

import id.co.asyst.mobile.android.log.Logger;

public class OfferFrame extends BaseFragment {
	/**
	 * Created lazily by newInstance; every later call returns this same object.
	 */
	private static OfferFrame instance;
	
	public static OfferFrame newInstance(){
		if (instance == null){
			instance = new OfferFrame();
		}
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTabIndex(2);
		Logger.log("OfferFrame onCreateView!");
		View v = inflater.inflate(R.layout.frame_offer, container, false);
		setRetainInstance(true);
		Fragment newFragment = new Offer1();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.frame_offer_layout, newFragment);
	    transaction.commit();
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.log("OfferFrame onResume!");
	}
}
