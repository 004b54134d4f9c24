/*
 * Lists upcoming flight segments from the cached bookings. onCreateView creates the list and
 * adapter and binds them to an expanding list view. Each onResume clears and refills the list with
 * every cached segment whose departure date and time are later than now, then notifies the
 * adapter. onStart reports the screen view to Analytics.
 */
package com.dranerel.garudaindonesiaairlines.fragment.myflight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.MyFlightAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.model.AvailabilityModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.architania.archlib.view.ExpandableHeightListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpcomingTrip extends Fragment {

	private MyFlightAdapter adapter;
	/**
	 * Shared with the adapter; onResume refills this same instance in place.
	 */
	private List<AvailabilityModel> list;
	private Cache cache;

	public UpcomingTrip() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_upcoming_trip,
				container, false);
		cache = new Cache(getActivity());
		list = new ArrayList<AvailabilityModel>();
		adapter = new MyFlightAdapter(getActivity(), list, 0, container,
				getFragmentManager());
		ExpandableHeightListView lv = (ExpandableHeightListView) view
				.findViewById(R.id.listMyFlight);
		lv.setAdapter(adapter);
		lv.setExpanded(true);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before the cache check, so the list is emptied even when no cache exists.
		list.clear();
		boolean cacheExists = cache.isCacheExists(Cache.MY_FLIGHT_CODE);
		if (cacheExists) {
			try {
				String res = cache.getCache(Cache.MY_FLIGHT_CODE);
				JSONArray myFlight = new JSONArray(res);
				// Matches the segment's "date" and "time" fields joined by one space. The time
				// therefore counts, unlike in the history view, which compares dates only.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy HH:mm", Locale.ENGLISH);
				for (int i = 0; i < myFlight.length(); i++) {
					// Each booking is parsed inside its own try. A malformed booking is skipped
					// while the others are still listed, though rows from its earlier segments
					// stay.
					try {
					JSONObject response = myFlight.getJSONObject(i);
					JSONObject bookstatus = response
							.getJSONObject("bookstatus");
					JSONArray flightsegmen = bookstatus
							.getJSONArray("flightsegmen");
					for (int j = 0; j < flightsegmen.length(); j++) {
						JSONObject flightSegment = flightsegmen
								.getJSONObject(j);
						JSONObject departure = flightSegment
								.getJSONObject("departure");
						JSONObject ret = flightSegment.getJSONObject("arrival");
						Date date = sdf.parse(departure.getString("date") + " "
								+ departure.getString("time"));
						Date curDate = new Date();
						// Kept only if strictly later than now. There is no break, so every future
						// segment of a booking becomes its own row.
						if (date.compareTo(curDate) > 0) {
							AvailabilityModel am = new AvailabilityModel();
							am.setJson(response.toString());
							am.setOutDate(departure.getString("date"));
							am.setOutTime(departure.getString("time"));
							am.setRetDate(ret.getString("date"));
							am.setRetTime(ret.getString("time"));
							am.setTripType("o");
							am.setServiceClass(bookstatus
									.getString("service_class"));
							am.setFlightNumber(departure.getString("flight"));
							am.setOrigin(departure.getString("city"));
							am.setDestination(ret.getString("city"));
							am.setIndirectAvailability(new AvailabilityModel[0]);
							am.setBookingCode(bookstatus.getString("reference"));
							am.setInfo("");
							list.add(am);
						}
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Called on every path, including a missing cache or a failed parse, so the view always
		// reflects the cleared or refilled list.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {

		super.onStart();

		// The screen name comes from resources and is sent as an app-view hit each time the
		// fragment starts.
		String screenName = getActivity().getResources().getString(
				R.string.upcoming_trip);

		// Report this screen view to Analytics
		EasyTracker easyTracker = EasyTracker.getInstance((MilesActivity) getActivity());

		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

}
