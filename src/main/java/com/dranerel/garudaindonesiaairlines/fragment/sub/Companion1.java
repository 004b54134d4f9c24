/*
 * Flight companion start screen for guests (Companion1i is the member version). The guest enters
 * a booking code; a PNRRetrieve with mobosrv FC must return tickets, an itinerary and at least
 * one segment departing later than now, then Companion2 opens with the PNR as "param". With
 * arguments (coming back from Companion2-4) the companion_2-4 panels open those screens again.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONObject;

/**
 * Registers itself as the progress callback of the request queue, so the form is disabled while a
 * PNR lookup runs.
 */
public class Companion1 extends BaseFragment implements ProgressBarCallback {

	private EditText etBookingCode;
	private Button btnStart;
	private RelativeLayout layoutLoading;
	private Connection conn;
	/**
	 * The container from onCreateView; its id is the target of every fragment replace done from
	 * here.
	 */
	private ViewGroup container;
	private Session session;
	private Context context;
	/**
	 * Maps fragments of the server's errorException text to user messages. A LinkedHashMap keeps
	 * insertion order, so the keys are tested top to bottom and the first substring match wins;
	 * PNR is checked last.
	 */
	private static final HashMap<String, String> ERROR_MAP = new LinkedHashMap<String, String>();

	static {
		ERROR_MAP.put("NO MATCH FOR RECORD LOCATOR", "Booking Code doesn't exist");
		ERROR_MAP.put("code is not valid", "Invalid Booking Code, please re-entered a correct Booking Code");
		ERROR_MAP.put("RE-ENTER", "Please re-enter booking code");
		// Matching uses a case-sensitive contains. For example, an error text that holds PNR but
		// none of the keys above becomes this message.
		ERROR_MAP.put("PNR", "Unable to retrieve Booking, please try again later");
	}

	public Companion1(Context context, ViewGroup container) {
		this.context = context;
	}

	public Companion1() {
		this.context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// Index 3 is the Companion tab in BaseFragment's numbering.
		setTabIndex(3);
		this.container = container;
		conn = new Connection(getActivity());
		session = new Session(getActivity());
		View view = inflater.inflate(R.layout.fragment_companion_1, container, false);

		// Member-only parts of the shared layout: name, upcoming trips, choose from my flights.
		view.findViewById(R.id.textName).setVisibility(View.GONE);
		view.findViewById(R.id.textTrip).setVisibility(View.GONE);
		view.findViewById(R.id.btnChooseFlight).setVisibility(View.GONE);

		etBookingCode = (EditText) view.findViewById(R.id.et_bookingCode);
		btnStart = (Button) view.findViewById(R.id.btnStart);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		RelativeLayout companion2 = (RelativeLayout) view.findViewById(R.id.companion_2);
		RelativeLayout companion3 = (RelativeLayout) view.findViewById(R.id.companion_3);
		RelativeLayout companion4 = (RelativeLayout) view.findViewById(R.id.companion_4);

		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String bookingCode = etBookingCode.getText().toString().trim();
				// The code is trimmed, so a blank or spaces-only entry shows the Insert Booking
				// Code prompt and sends nothing.
				if (bookingCode.length() > 0) {
					getPNRRetrieve(bookingCode);
				} else {
					new ArchDialogFragment(getActivity(), "Insert Booking Code").show(getFragmentManager(), "ArchDialog");
				}
			}
		});

		// Without arguments the three panels get no click listener, so tapping them does nothing.
		// All three listeners share this one Bundle, which open changes in place before passing it
		// on.
		final Bundle extras = getArguments();
		if (extras != null) {
			companion2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Companion2 companion2 = new Companion2(getActivity(), container);
					open(companion2, extras);
				}
			});
			companion3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Companion3 companion3 = new Companion3(getActivity(), container);
					open(companion3, extras);
				}
			});
			companion4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Companion4 companion4 = new Companion4(getActivity(), container);
					open(companion4, extras);
				}
			});
		}
		return view;
	}

	private void open(BaseFragment fragment, Bundle extras) {
		// source is overwritten with companion1 only when the key is already present; a bundle
		// without it is passed on unchanged.
		if (extras.containsKey("source")) {
			extras.putString("source", "companion1");
		}
		fragment.setArguments(extras);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(((FrameLayout) container).getId(), fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// The entry is named companion1, so the back stack can later be popped back to this screen
		// by that name.
		transaction.addToBackStack("companion1");
		transaction.commit();
	}

	private void getPNRRetrieve(final String bookingCode) {
		if (conn.isOnline()) {
			try {
				// Sent as a form body. The booking code is URL-encoded so characters such as & or
				// = cannot break the field list, and mobosrv is fixed to FC.
				String content = "Pss_Mweb_Pnr_Retrieve[controlNumber]="
						+ URLEncoder.encode(bookingCode, "UTF-8")
						+ "&Pss_Mweb_Pnr_Retrieve[mobosrv]=FC";
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://api.service.example:8443/ags-proxy/1.0.0/PNRRetrieve", content);
				ce.setHeaders(CommonCons.getHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(final int returnCode, final byte[] response) {
						// -1 marks a failed call, and its response bytes are shown as the message.
						if (returnCode == -1) {
							showDialog(new String(response));
							return;
						}
						try {
							JSONObject data = new JSONObject(new String(response));
							if (data.getBoolean("success")) {
								JSONObject resp = data.getJSONObject("Pss_Mweb_Pnr_Retrieve");
								// getString returns the value as text, so an empty JSON array
								// arrives as [] and is treated like an empty string.
								String listTicket = resp.getString("listTicket").trim();
								String itineraryInfo = resp.getString("itineraryInfo").trim();
								if (listTicket.length() == 0 || listTicket.equals("[]")
										|| itineraryInfo.length() == 0 || itineraryInfo.equals("[]")) {
									showDialog(getString(R.string.no_payment));
									return;
								}
								// depTime + depDate, e.g. "0930" + "150324"
								SimpleDateFormat sdf = new SimpleDateFormat("HHmmddMMyy");
								Date now = new Date();
								boolean upcoming = false;
								// itineraryInfo is read as an object keyed by segment. If it is an
								// array instead, getJSONObject throws and the catch below only
								// logs it, with no dialog.
								JSONObject itinerary = resp.getJSONObject("itineraryInfo");
								Iterator<?> keys = itinerary.keys();
								while (keys.hasNext()) {
									JSONObject segment = itinerary.getJSONObject(keys.next().toString());
									// The pattern uses the device's default time zone, so
									// departures are compared with now in the device's local time.
									// An unparseable time or date throws and is only logged.
									Date depDate = sdf.parse(segment.getString("depTime") + segment.getString("depDate"));
									// The loop stops at the first segment that departs after now;
									// a booking whose segments have all departed gets the
									// invalid_flight_date message.
									if (depDate.compareTo(now) > 0) {
										upcoming = true;
										break;
									}
								}
								if (!upcoming) {
									showDialog(getString(R.string.invalid_flight_date));
									return;
								}
								Companion2 companion2 = new Companion2(context, container);
								Bundle extra = new Bundle();
								// The whole Pss_Mweb_Pnr_Retrieve object is passed on as JSON
								// text. source is set to start here, while open sets it to
								// companion1.
								extra.putString("param", resp.toString());
								extra.putString("source", "start");
								companion2.setArguments(extra);
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								transaction.replace(((FrameLayout) container).getId(), companion2);
								transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								transaction.addToBackStack(null);
								transaction.commit();
							} else {
								// Without errorException the default text stays as it is, since it
								// matches none of the keys.
								String errorMsg = data.optString("errorException", "Unable to retrieve Booking, please try again later");
								for (String err : ERROR_MAP.keySet()) {
									if (errorMsg.contains(err)) {
										errorMsg = ERROR_MAP.get(err);
										break;
									}
								}
								showDialog(errorMsg);
							}
						} catch (Exception e) {
							// Malformed replies, e.g. ones missing the success key, are only
							// logged, and the user sees no dialog.
							e.printStackTrace();
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			showDialog("This device is not connect to the internet. Please check your internet connectivity");
		}
	}

	private void showDialog(final String message) {
		// A detached fragment drops the message instead of failing on a null activity.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new ArchDialogFragment(getActivity(), message).show(getFragmentManager(), "ArchDialog");
			}
		});
	}

	@Override
	public void startProgressBar() {
		// Called from the request queue, which may answer after this screen has been left.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// While loading, the field is disabled and Start is hidden, so no second lookup
				// can be started from this form; stopProgressBar restores both.
				etBookingCode.setEnabled(false);
				btnStart.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void stopProgressBar() {
		// Called from the request queue, which may answer after this screen has been left.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				etBookingCode.setEnabled(true);
				btnStart.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so the flag is reset each time this screen
		// returns.
		session.createSessionBoolean("isFirst", true);
	}

	@Override
	public void onStart() {
		super.onStart();
		String screenName = getActivity().getResources().getString(R.string.my_flight_companion_get_started);
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// &cd is the Analytics screen-name field, so the app view hit sent next is recorded under
		// the get-started screen name.
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
