/*
 * Redeem side of the miles calculator, the "Redeem" tab of EarnMilesFragment. The member picks
 * the trip type and a route from the airport list EarnMilesFragment keeps in cache slot 10, and
 * Calculate asks calculateAwardTicket (json/calculateAwardTicket.json) how many miles each award
 * ticket on that route needs; the rows are listed below the form. The tabs swap the container the
 * same way EarnMilesFragment does.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.RedeemAwardModel;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its inflater and views as fields because the network callback fills layoutAward later,
 * after onCreateView has returned.
 */
public class RedeemMilesFragment extends Fragment {

	private LayoutInflater inflater;
	/**
	 * sOrigin and sDest share one adapter built from the cached airport list, and sTrip uses the
	 * trip_array resource.
	 */
	private Spinner sOrigin, sDest, sTrip;
	private LinearLayout layoutAward;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_miles_redeem, container, false);
		LinearLayout tabEarn = (LinearLayout) view.findViewById(R.id.tabEarn);
		LinearLayout tabRedeem = (LinearLayout) view.findViewById(R.id.tabRedeem);
		sOrigin = (Spinner) view.findViewById(R.id.spin_origin);
		sDest = (Spinner) view.findViewById(R.id.spin_dest);
		sTrip = (Spinner) view.findViewById(R.id.spin_trip);
		layoutAward = (LinearLayout) view.findViewById(R.id.layoutAward);

		// The Calculate click sends position 0 of this spinner as r and every other position as o,
		// so the first entry of trip_array is the round trip.
		String[] trips = getActivity().getResources().getStringArray(R.array.trip_array);
		ArrayAdapter<String> adapterT = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, trips);
		adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sTrip.setAdapter(adapterT);

		Cache cache = new Cache(getActivity());
		// Without the cached airport list, the origin and destination spinners get no adapter. A
		// later Calculate click then fails on the null adapter and lands in the catch that shows
		// the airport-list dialog.
		if (cache.isCacheExists(Cache.AIRPORT_CODE)) {
			try {
				JSONArray listAirport = new JSONArray(cache.getCache(Cache.AIRPORT_CODE));
				String[] tg = new String[listAirport.length()];
				for (int i = 0; i < listAirport.length(); i++) {
					JSONObject airportJson = listAirport.getJSONObject(i);
					// Each entry reads city, hyphen, code, e.g. Jakarta - CGK; the click handler
					// recovers the code from this text.
					tg[i] = JSONHelper.getString(airportJson, "city") + " - " + JSONHelper.getString(airportJson, "iataCode");
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, tg);
				adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
				sOrigin.setAdapter(adapter);
				sDest.setAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Both tabs build a fresh fragment, so tapping Redeem while already here reloads this
		// screen and clears its results.
		tabEarn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(container, new EarnMilesFragment());
			}
		});
		tabRedeem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(container, new RedeemMilesFragment());
			}
		});

		Button btnNext = (Button) view.findViewById(R.id.buttonNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The label is split on every hyphen and the last piece is trimmed, so Jakarta
					// - CGK gives CGK even when the city name itself contains a hyphen.
					String[] origin = sOrigin.getAdapter().getItem(sOrigin.getSelectedItemPosition()).toString().split("-");
					String[] to = sDest.getAdapter().getItem(sDest.getSelectedItemPosition()).toString().split("-");
					String tripType = sTrip.getSelectedItemPosition() == 0 ? "r" : "o";
					getAwardTicket(origin[origin.length - 1].trim(), to[to.length - 1].trim(), tripType);
				} catch (Exception e) {
					// Reached when either spinner has no adapter, as after a missing or unreadable
					// airport cache, or has no selection.
					e.printStackTrace();
					new ArchDialogFragment(getActivity(), "Airport list is not available. Please try again later.").show(getFragmentManager(), "ArchDialog");
				}
			}
		});
		return view;
	}

	private void switchTab(ViewGroup container, Fragment fragment) {
		// The whole back stack is popped first, so switching tabs never stacks one tab on another;
		// the new tab then becomes the only back-stack entry.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// The container passed to onCreateView must be a FrameLayout, because its id is the
		// replace target.
		fragmentTransaction.replace(((FrameLayout) container).getId(), fragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	private void getAwardTicket(String origin, String to, String tripType) {
		try {
			String content = Assets.readFromAssets(getActivity().getApplicationContext(), "json/calculateAwardTicket.json");
			// Same placeholder substitution as the earn request, but without a flight date; each
			// placeholder is replaced at every occurrence.
			content = content.replace("#origin", origin).replace("#destination", to).replace("#tripType", tripType);
			ConnectionEntity ce = new ConnectionEntity(Connection.POST,
					"https://mobilo.example:8443/ffp-smile-default/1.0.0/CatalogService", content);
			ce.setHeaders(CommonCons.getBadgerJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				@Override
				public void processResponse(int RETURN_CODE, byte[] response) {
					// Failures, and replies that arrive after the fragment has left its activity,
					// are dropped silently, with no dialog.
					if (RETURN_CODE == -1 || getActivity() == null) {
						return;
					}
					try {
						JSONObject data = new JSONObject(new String(response));
						if (data.has("faultcode")) {
							final String message = JSONHelper.getString(data, "faultstring");
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new ArchDialogFragment(getActivity(), message).show(getFragmentManager(), "ArchDialog");
								}
							});
							return;
						}
						JSONObject calculateResponse = data.getJSONObject("calculateAwardTicketResponse");
						JSONArray awards = new JSONArray();
						// awardTicketMileage may be one object or an array. A single object is
						// wrapped so the loop treats both alike, and a missing key yields no rows.
						if (calculateResponse.optJSONObject("awardTicketMileage") != null) {
							awards.put(calculateResponse.getJSONObject("awardTicketMileage"));
						} else if (calculateResponse.optJSONArray("awardTicketMileage") != null) {
							awards = calculateResponse.getJSONArray("awardTicketMileage");
						}
						final List<RedeemAwardModel> list = new ArrayList<RedeemAwardModel>();
						for (int i = 0; i < awards.length(); i++) {
							RedeemAwardModel ram = new RedeemAwardModel();
							ram.setAwardTicket(JSONHelper.getString(awards.getJSONObject(i), "awardTicket"));
							ram.setMileage(JSONHelper.getString(awards.getJSONObject(i), "mileage"));
							list.add(ram);
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clearing first means each Calculate click replaces the previous
								// results instead of appending rows.
								layoutAward.removeAllViews();
								for (RedeemAwardModel ram : list) {
									View row = inflater.inflate(R.layout.item_redeem_award, layoutAward, false);
									((TypefaceTextView) row.findViewById(R.id.textAwardTicket)).setText(ram.getAwardTicket());
									((TypefaceTextView) row.findViewById(R.id.textMileage)).setText(ram.getMileage());
									layoutAward.addView(row);
								}
							}
						});
					} catch (Exception e) {
						// Parse errors are only logged, which leaves any earlier results on
						// screen.
						e.printStackTrace();
					}
				}
			});
			ConnectionQueue cq = ConnectionQueue.getInstance();
			// The host activity must be a MilesActivity. Otherwise the cast throws, the outer
			// catch logs it and the request is never queued.
			cq.setProgressBarCallback((MilesActivity) getActivity());
			cq.addConnection(ce);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
