/*
 * Builds the travel-history list from the bookings stored in the cache, one row per qualifying
 * flight segment. onCreateView creates the shared list and its adapter and saves the fragment
 * arguments. Each onResume empties the list and refills it from the cached JSON. An integer
 * argument "type" picks the rule: 0 keeps past segments whose departure date falls between the
 * "dep" and "ret" dates, and any other value keeps segments matching the "origin" and
 * "destination" cities. onStart reports the screen view to Analytics.
 */
package com.dranerel.garudaindonesiaairlines.fragment.myflight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.MyFlightAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.model.AvailabilityModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelHistory extends Fragment implements View.OnClickListener {

	/**
	 * Arguments saved in onCreateView and read on every onResume. When they are null, onResume
	 * only clears the list.
	 */
	private Bundle extras;
	private MyFlightAdapter adapter;
	/**
	 * The list object the adapter was built on. onResume clears and refills this same instance,
	 * then notifies the adapter.
	 */
	private List<AvailabilityModel> list;
	private Cache cache;

	public TravelHistory() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MilesActivity) getActivity()).getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#ffffff'>Travel History</font>"));

		View view = inflater.inflate(R.layout.list_my_flight, container, false);
		cache = new Cache(getActivity());
		list = new ArrayList<AvailabilityModel>();
		adapter = new MyFlightAdapter(getActivity(), list, 1, container,
				getFragmentManager());
		ListView lv = (ListView) view.findViewById(R.id.listMyFlight);
		lv.setAdapter(adapter);
		// Stored here and read later, because onResume always runs after onCreateView.
		extras = getArguments();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing first keeps repeated resumes from adding the same rows twice.
		list.clear();
		if (extras != null) {
			int type = extras.getInt("type");
			if (type == 0) {
				/* Show past flights departing between the "dep" and "ret" dates */
				if (cache.isCacheExists(Cache.MY_FLIGHT_CODE)) {
					try {
						// The arguments use "dd-MM-yyyy" while the cached segments use
						// "dd-MMM-yy", so two formatters are needed; the month-name pattern
						// uses English month abbreviations.
						SimpleDateFormat sdff = new SimpleDateFormat(
								"dd-MM-yyyy");
						SimpleDateFormat sdf = new SimpleDateFormat(
								"dd-MMM-yy", Locale.ENGLISH);
						// A missing or malformed "dep" or "ret" argument throws here. The catch
						// below then leaves the list empty.
						Date depDate = sdff.parse(extras.getString("dep"));
						Date retDate = sdff.parse(extras.getString("ret"));
						Date curDate = new Date();

						String res = cache.getCache(Cache.MY_FLIGHT_CODE);
						JSONArray myFlight = new JSONArray(res);
						for (int i = 0; i < myFlight.length(); i++) {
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
								JSONObject ret = flightSegment
										.getJSONObject("arrival");
								// Segment dates carry no time, so they parse to midnight. This
								// makes both bounds inclusive: a segment dated on the "dep" or
								// "ret" day is kept. The check against the current time also
								// counts a segment dated today as past, whatever its departure
								// hour.
								Date date = sdf.parse(departure
										.getString("date"));
								// There is no break in this branch, so every segment in range adds
								// its own row. Each row carries the full booking JSON.
								if (date.compareTo(depDate) >= 0
										&& date.compareTo(retDate) <= 0
										&& date.compareTo(curDate) <= 0) {
									// Each row takes its departure and arrival date, time and city
									// from the segment. Its class and booking reference come from
									// the booking's "bookstatus".
									AvailabilityModel am = new AvailabilityModel();
									am.setJson(response.toString());
									am.setOutDate(departure.getString("date"));
									am.setOutTime(departure.getString("time"));
									am.setRetDate(ret.getString("date"));
									am.setRetTime(ret.getString("time"));
									am.setTripType("o");
									am.setServiceClass(bookstatus
											.getString("service_class"));
									am.setFlightNumber(departure
											.getString("flight"));
									am.setOrigin(departure.getString("city"));
									am.setDestination(ret.getString("city"));
									am.setIndirectAvailability(new AvailabilityModel[0]);
									am.setBookingCode(bookstatus
											.getString("reference"));
									am.setInfo("");
									list.add(am);
								}
							}
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						adapter.notifyDataSetChanged();
					}

				} else {
					// Shown when nothing is cached under the flight key; the list stays empty.
					ArchDialogFragment dialog = new ArchDialogFragment(
							getActivity(), "There is no flight history");
					dialog.show(getFragmentManager(), "ArchDialog");
				}
			} else {
				/* Show flight by filter (origin dest) */
				String origin = extras.getString("origin");
				String destination = extras.getString("destination");
				if (cache.isCacheExists(Cache.MY_FLIGHT_CODE)) {
					try {
						String res = cache.getCache(Cache.MY_FLIGHT_CODE);
						JSONArray myFlight = new JSONArray(res);
						for (int i = 0; i < myFlight.length(); i++) {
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
								JSONObject ret = flightSegment
										.getJSONObject("arrival");
								// Cities are compared case-insensitively within a single segment.
								// A trip whose origin and destination lie on different segments of
								// a connection does not match.
								if (origin.equalsIgnoreCase(departure
										.getString("city"))
										&& destination
												.equalsIgnoreCase(ret
														.getString("city"))) {
									AvailabilityModel am = new AvailabilityModel();
									am.setJson(response.toString());
									am.setOutDate(departure.getString("date"));
									am.setOutTime(departure.getString("time"));
									am.setRetDate(ret.getString("date"));
									am.setRetTime(ret.getString("time"));
									am.setTripType("o");
									am.setServiceClass(bookstatus
											.getString("service_class"));
									am.setFlightNumber(departure
											.getString("flight"));
									am.setOrigin(departure.getString("city"));
									am.setDestination(ret.getString("city"));
									am.setIndirectAvailability(new AvailabilityModel[0]);
									am.setBookingCode(bookstatus
											.getString("reference"));
									am.setInfo("");
									list.add(am);
									// Stops at the first matching segment, so each booking adds at
									// most one row in this branch.
									break;
								}
							}
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						adapter.notifyDataSetChanged();
					}
				} else {
					ArchDialogFragment dialog = new ArchDialogFragment(
							getActivity(), "There is no flight history");
					dialog.show(getFragmentManager(), "ArchDialog");
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onStart() {

		super.onStart();

		// The screen name is read from resources and sent as an app-view hit. Sending it in
		// onStart reports the screen each time the fragment becomes visible.
		String screenName = getActivity().getResources().getString(
				R.string.travel_history);

		// Report this screen view to Analytics
		EasyTracker easyTracker = EasyTracker.getInstance((MilesActivity) getActivity());

		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

}
