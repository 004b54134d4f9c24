/*
 * Result page of the earn-miles calculator. EarnMilesFragment starts it with the extras date
 * (dd-MM-yyyy), origin and to (airport codes) and tripType ("r" round trip, "o" one way). The
 * calculateAccrualMileage request (json/calculateAccrualMileage.json, no member login needed)
 * returns the miles per booking sub-class, one row each: award miles, tier miles and tier
 * frequency.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.EarnMilesModel;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the progress callback of the request queue, so the queue's start and stop
 * calls show and hide layoutLoading while the accrual request runs.
 */
public class EarnMilesActivity extends ActionBarActivity implements ProgressBarCallback {

	private Connection conn;
	private RelativeLayout layoutLoading;
	/**
	 * Holds one inflated row per accrual entry; showEarnMiles empties it before each fill.
	 */
	private LinearLayout layoutEarnMiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_earn_miles);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Earn Miles");
		conn = new Connection(getApplicationContext());

		// The extras must be present: a missing bundle throws here, and a null tripType throws at
		// the equals below. Any tripType other than r is labelled One Way.
		Bundle extras = getIntent().getExtras();
		String date = extras.getString("date");
		String origin = extras.getString("origin");
		String to = extras.getString("to");
		String tripType = extras.getString("tripType");

		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		layoutEarnMiles = (LinearLayout) findViewById(R.id.layoutEarnMiles);
		((TypefaceTextView) findViewById(R.id.textRoute)).setText(origin + " - " + to);
		((TypefaceTextView) findViewById(R.id.textDate)).setText(date);
		((TypefaceTextView) findViewById(R.id.textTripType)).setText(tripType.equals("r") ? "Round Trip" : "One Way");

		getEarnMiles(date, origin, to, tripType);
	}

	private void getEarnMiles(String date, String origin, String to, String tripType) {
		// When offline, no request is made and only the dialog below is shown.
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(), "json/calculateAccrualMileage.json");
				// Each placeholder in the asset template is replaced at every occurrence with the
				// raw extra, e.g. #tripType becomes r for a round trip.
				content = content.replace("#origin", origin).replace("#destination", to)
						.replace("#flightDate", date).replace("#tripType", tripType);
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://mobilo.example:8443/ffp-smile-default/1.0.0/CatalogService", content);
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						final String res = new String(response);
						// A return code of -1 marks a failed call, and the response bytes are then
						// shown to the user as the message text.
						if (returnCode == -1) {
							showDialog(res);
							return;
						}
						try {
							JSONObject data = new JSONObject(res);
							// A fault reply is recognised by its faultcode key; its faultstring is
							// shown and the rows stay as they were.
							if (data.has("faultcode")) {
								showDialog(JSONHelper.getString(data, "faultstring"));
								return;
							}
							JSONObject calculateResponse = data.getJSONObject("calculateAccrualMileageResponse");
							// accrualMileage may be a single object or an array. A single object
							// is wrapped into a one-element array so the loop handles both, and a
							// missing key leaves the array empty, which clears the list.
							JSONArray accrual = new JSONArray();
							if (calculateResponse.optJSONObject("accrualMileage") != null) {
								accrual.put(calculateResponse.getJSONObject("accrualMileage"));
							} else if (calculateResponse.optJSONArray("accrualMileage") != null) {
								accrual = calculateResponse.getJSONArray("accrualMileage");
							}
							final List<EarnMilesModel> list = new ArrayList<EarnMilesModel>();
							for (int i = 0; i < accrual.length(); i++) {
								JSONObject item = accrual.getJSONObject(i);
								EarnMilesModel emm = new EarnMilesModel();
								emm.setSubClass(JSONHelper.getString(item, "subClass"));
								emm.setAwardMileage(JSONHelper.getString(item, "awardMileage"));
								emm.setTierMileage(JSONHelper.getString(item, "tierMileage"));
								emm.setFrequecy(JSONHelper.getString(item, "frequecy"));
								list.add(emm);
							}
							// Rows are built through runOnUiThread because view changes must
							// happen on the UI thread, whichever thread delivers the callback.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showEarnMiles(list);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// Any parse failure, e.g. a missing calculateAccrualMileageResponse
							// object, ends here with a generic message instead of partial rows.
							showDialog("Unable to read the earn miles data. Please try again later.");
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// The progress callback is set before the entity is queued, so the loading layout
				// shows for this request.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				// A failure reading the asset template is only logged: no request is sent and no
				// dialog appears.
				e.printStackTrace();
			}
		} else {
			showDialog("This device is not connect to the internet. Please check your internet connectivity");
		}
	}

	private void showEarnMiles(List<EarnMilesModel> list) {
		// Old rows are removed first, so a repeated response replaces the list instead of
		// appending to it.
		layoutEarnMiles.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (EarnMilesModel emm : list) {
			// The row is inflated against the container without attaching, so it gets layout
			// params for layoutEarnMiles before addView adds it once.
			View row = inflater.inflate(R.layout.item_earn_miles, layoutEarnMiles, false);
			((TypefaceTextView) row.findViewById(R.id.textSubClass)).setText(emm.getSubClass());
			((TypefaceTextView) row.findViewById(R.id.textAwardMileage)).setText(emm.getAwardMileage());
			((TypefaceTextView) row.findViewById(R.id.textTierMileage)).setText(emm.getTierMileage());
			((TypefaceTextView) row.findViewById(R.id.textFrequency)).setText(emm.getFrequecy());
			layoutEarnMiles.addView(row);
		}
	}

	/**
	 * Posts to the UI thread so it can be called from the network callback.
	 */
	private void showDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new ArchDialogFragment(EarnMilesActivity.this, message).show(getSupportFragmentManager(), "ArchDialog");
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both progress methods post to the UI thread, whatever thread the queue calls them on; they
	 * only show or hide the loading overlay.
	 */
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoading.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutLoading.setVisibility(View.GONE);
			}
		});
	}
}
