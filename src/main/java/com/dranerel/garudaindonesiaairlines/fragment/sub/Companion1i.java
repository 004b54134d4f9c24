/*
 * A fragment where a signed-in user enters a booking code to start the flight companion flow, or
 * picks a cached flight or one of three companion rows. On view creation it counts future
 * departing segments in the cached flight list, shows the member name from the session and then
 * refreshes it from the member-profile service. The Start button posts the code to a PNR retrieve
 * service through the shared ConnectionQueue. The callback requires a ticket list and at least one
 * future departure before replacing the container with Companion2, which carries the response
 * JSON. While that request runs, the progress callbacks lock the input, and a fault from the
 * profile request logs the user out and returns to Companion1.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Companion1i extends BaseFragment implements
		ProgressBarCallback {

	/**
	 * View references bound in onCreateView; the network callbacks and progress methods below
	 * touch them, so those must only fire after the view has been created.
	 */
	private TypefaceTextView textName, textUpcoming;
	private EditText etBookingCode;
	private Button btnChoose, btnStart;
	private Connection conn;
	private RelativeLayout layoutLoading;
	private ViewGroup container;
	/**
	 * Session, Cache and Connection are created in onCreateView, so getProfile, getPNRRetrieve and
	 * onResume rely on it having run first.
	 */
	private Session session;
	private Context context;
	private Cache cache;
	/**
	 * Maps a piece of server error text to the message shown to the user; built as a LinkedHashMap
	 * so lookups follow the put order below.
	 */
	private static final HashMap<String, String> ERROR_MAP = new LinkedHashMap<String, String>();

	private boolean bookingCodeIsActive;

	static {
		ERROR_MAP.put("NO MATCH FOR RECORD LOCATOR",
				"Booking Code doesn't exist");
		ERROR_MAP
				.put("code is not valid",
						"Invalid Booking Code, please re-entered a correct Booking Code");
		ERROR_MAP.put("RE-ENTER", "Please re-enter booking code");
		ERROR_MAP.put("PNR",
				"Unable to retrieve Booking, please try again later");

	}

	/**
	 * Only the context is kept; the container field is assigned from the onCreateView argument
	 * rather than from this parameter.
	 */
	public Companion1i(Context context, ViewGroup container) {
		this.context = context;
	}

	public Companion1i() {
		this.context = getActivity();
	}

	/**
	 * Sets tab index 3, builds the per-view helpers, inflates the layout, wires the buttons and
	 * rows, fills the name and trip count, and starts the profile request before returning the
	 * view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		setTabIndex(3);
		this.container = container;
		conn = new Connection(getActivity());
		session = new Session(getActivity());
		cache = new Cache(getActivity());
		View view = inflater.inflate(R.layout.fragment_companion_1, container,
				false);

		textName = (TypefaceTextView) view.findViewById(R.id.textName);
		textUpcoming = (TypefaceTextView) view.findViewById(R.id.textTrip);
		etBookingCode = (EditText) view.findViewById(R.id.et_bookingCode);
		btnChoose = (Button) view.findViewById(R.id.btnChooseFlight);
		btnStart = (Button) view.findViewById(R.id.btnStart);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);

		RelativeLayout companion2 = (RelativeLayout) view
				.findViewById(R.id.companion_2);

		RelativeLayout companion3 = (RelativeLayout) view
				.findViewById(R.id.companion_3);
		RelativeLayout companion4 = (RelativeLayout) view
				.findViewById(R.id.companion_4);

		// The code is trimmed first, so input made only of spaces counts as empty and shows a
		// prompt instead of sending a request.
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String bookingCode = etBookingCode.getText().toString().trim();
				if (bookingCode.length() > 0) {
					getPNRRetrieve(bookingCode);
				} else {
					new ArchDialogFragment(getActivity(),
							"Insert Booking Code").show(getFragmentManager(),
							"ArchDialog");
				}

			}

		});

		// Opens MilesActivity with group 1, child 12 and index 12 only when the cached flight list
		// exists and is a non-empty array; a missing or empty cache shows the no-trip dialog, and
		// a parse error is only printed.
		btnChoose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cache.isCacheExists(Cache.MY_FLIGHT_CODE)) {
					try {
						String re = cache.getCache(Cache.MY_FLIGHT_CODE);
						JSONArray myFlight = new JSONArray(re);
						Logger.log("my flight " + myFlight.toString(2));
						if (myFlight.length() > 0) {
							Intent intent = new Intent(getActivity(),
									MilesActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("groupPos", 1);
							bundle.putInt("childPos", 12);
							bundle.putInt("index", 12);
							intent.putExtras(bundle);
							startActivity(intent);

						} else {
							new ArchDialogFragment(getActivity(),
									getString(R.string.no_upcoming_trip))
									.show(getFragmentManager(), "ArchDialog");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					new ArchDialogFragment(getActivity(),
							getString(R.string.no_upcoming_trip)).show(
							getFragmentManager(), "ArchDialog");
				}

			}
		});

		// The name is first filled from the session, with "N/A" as the default, and is
		// overwritten once the profile request returns.
		textName.setText(session.getSessionString("nama", "N/A"));
		// Counts departing segments, not bookings. For example, a cache with one booking of two
		// segments departing tomorrow and another booking that left yesterday gives "You have 2
		// upcoming trips". One bad key or date anywhere jumps to the catch and shows the no-trip
		// text, even if earlier segments were counted.
		if (cache.isCacheExists(Cache.MY_FLIGHT_CODE)) {

			int flightAmount = 0;
			try {
				String re = cache.getCache(Cache.MY_FLIGHT_CODE);
				JSONArray myFlight = new JSONArray(re);

				boolean[] isValid = new boolean[myFlight.length()];
				Date currentDate = new Date();
				// The pattern uses "HH", the 0 to 23 hour field, so "12:30" is parsed as
				// 12:30 on that date. "MMM" is matched against English month names.
				SimpleDateFormat sdfFlightDate = new SimpleDateFormat(
						"dd-MMM-yy HH:mm", Locale.ENGLISH);
				for (int i = 0; i < myFlight.length(); i++) {
					JSONObject flight = myFlight.getJSONObject(i);
					JSONObject bookstatus = flight.getJSONObject("bookstatus");

					JSONArray flightsegmen = bookstatus
							.getJSONArray("flightsegmen");
					for (int b = 0; b < flightsegmen.length(); b++) {
						JSONObject segmen = flightsegmen.getJSONObject(b);
						JSONObject departure = segmen
								.getJSONObject("departure");
						String flightDate = departure.getString("date") + " "
								+ departure.getString("time");
						Date depDate = sdfFlightDate.parse(flightDate);
						// Only a departure strictly after the current moment counts, so a segment
						// leaving this exact minute is not counted.
						if (depDate.compareTo(currentDate) > 0) {
							flightAmount++;

						}
					}
				}
				if (flightAmount > 0) {
					// The parsed array is written back to the same cache key, as text equivalent
					// to what was read.
					cache.writeCache(Cache.MY_FLIGHT_CODE,
							myFlight.toString());
					textUpcoming.setText("You have " + flightAmount
							+ " upcoming trips");
				} else {
					textUpcoming.setText(getString(R.string.no_upcoming_trip));
				}

			} catch (Exception e) {
				e.printStackTrace();
				textUpcoming.setText(getString(R.string.no_upcoming_trip));
			}
		} else {
			textUpcoming.setText(getString(R.string.no_upcoming_trip));
		}

		// A missing ticket number is sent as an empty string; the name shown is still updated only
		// if the service answers with a profile.
		getProfile(session.getSessionString("ticketNumber", ""),
				textName);

		// Listeners for the companion 2 to 4 rows are attached only when arguments exist, so
		// without them those rows do nothing on tap. Each row passes this same Bundle on, and
		// "source" is overwritten with "companion1" only if it was already present.
		Bundle extras = getArguments();
		if (extras != null) {
			companion2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Companion2 companion2 = new Companion2(getActivity(),
							container);

					if (extras.containsKey("source")) {
						extras.putString("source", "companion1");
						extras.putString("date", extras.getString("date"));
					}

					companion2.setArguments(extras);
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					// The container must be a FrameLayout, or this cast throws on tap.
					transaction.replace(((FrameLayout) container).getId(), companion2);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					// Named back-stack entry, so Back from the companion screen returns to this
					// fragment.
					transaction.addToBackStack("companion1i");
					transaction.commit();
				}
			});

			companion3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Companion3 companion3 = new Companion3(getActivity(),
							container);
					
					if (extras.containsKey("source")) {
						extras.putString("source", "companion1");
						extras.putString("date", extras.getString("date"));
					}

					companion3.setArguments(extras);

					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.replace(((FrameLayout) container).getId(), companion3);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.addToBackStack("companion1i");
					transaction.commit();
				}
			});

			companion4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Companion4 companion4 = new Companion4(getActivity(),
							container);
					
					if (extras.containsKey("source")) {
						extras.putString("source", "companion1");
						extras.putString("date", extras.getString("date"));
					}

					companion4.setArguments(extras);
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.replace(((FrameLayout) container).getId(), companion4);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.addToBackStack("companion1i");

					transaction.commit();
				}
			});
		} else {
			Logger.log("extras NULL");
		}

		return view;
	}

	/**
	 * Loads a SOAP-shaped JSON template from assets and puts the value from Payload.createJSON for
	 * the ticket number into Envelope, Header, Security, UsernameToken, Username. It then posts
	 * the template to the member service and, in the callback, either handles a fault or stores
	 * the profile.
	 */
	private void getProfile(String ticketNumber, final TypefaceTextView txtName) {
		try {
			String content = Assets.readFromAssets(getActivity(),
					"json/viewMemberProfile.json");
			JSONObject test = new JSONObject(content);
			JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
			JSONObject soapenvHeader = soapenvEnvelope
					.getJSONObject("soapenv:Header");
			JSONObject wsseSecurity = soapenvHeader
					.getJSONObject("wsse:Security");
			JSONObject wsseUsernameToken = wsseSecurity
					.getJSONObject("wsse:UsernameToken");
			wsseUsernameToken.put("wsse:Username",
					Payload.createJSON("$", ticketNumber));
			wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
			soapenvHeader.put("wsse:Security", wsseSecurity);
			soapenvEnvelope.put("soapenv:Header", soapenvHeader);
			test.put("soapenv:Envelope", soapenvEnvelope);

			ConnectionEntity ce = new ConnectionEntity(
					Connection.POST,
					"https://api.service.example:8443/ffp-smile-default/1.0.0/MemberService",
					test.toString());
			// Uses CommonCons.getBadgerJSONHeader, because the body here is JSON, unlike the form
			// body sent by getPNRRetrieve.
			ce.setHeaders(CommonCons.getBadgerJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {

				@Override
				public void processResponse(final int returnCode,
						final byte[] response) {
					if (returnCode == -1) {
						String res = new String(response);
						String tex = res + res;
					} else {
						String re = new String(response);
						try {
							JSONObject userJSON = null;
							JSONObject json = new JSONObject(re);
							// A fault reply clears the whole back stack, ends the session and
							// shows Companion1 in the same container, so the user leaves this
							// screen.
							if (json.has("faultcode")) {
								
								getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
								
								session.logout();
								FragmentTransaction transaction = getFragmentManager()
										.beginTransaction();
								transaction.replace(((FrameLayout) container).getId(),
										new Companion1(context,
												container));
								transaction
										.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								transaction.addToBackStack(null);

								transaction.commit();
								
								
							} else {
								JSONObject viewMemberProfileResponse = json
										.getJSONObject("viewMemberProfileResponse");
								userJSON = viewMemberProfileResponse
										.getJSONObject("customerProfile");
								// The profile is cached before its fields are read. If cardNumber,
								// fullName or email is then missing, the cache is already written
								// but the session keys may be only partly updated, and the
								// exception is only printed.
								cache.writeCache(Cache.PROFILE_CODE,
										userJSON.toString());

								JSONObject customerInfo = userJSON
										.getJSONObject("customerInfo");
								String garudaMilesNo = customerInfo
										.getString("cardNumber");
								final String names = customerInfo
										.getString("fullName");

								session.createSessionString(
										"nama", names);
								session.createSessionString(
										"garudaMilesNumber",
										garudaMilesNo);
								session.createSessionString(
										"email",
										userJSON.getString("email"));

								// The name update is posted to the UI thread because the view is
								// changed from inside the network callback.
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										txtName.setText(names);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			});
			// The progress callback here is the host activity, not this fragment, so the host must
			// be a ContentActivity. Otherwise the cast throws and the outer catch drops the
			// request before it is queued.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback((ContentActivity) getActivity());
			cq.addConnection(ce);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the booking code as a URL-encoded form field, so a code such as "AB 12" is sent as
	 * "AB+12". When the device is offline, no request is made and a connectivity dialog is shown
	 * instead.
	 */
	private void getPNRRetrieve(final String bookingCode) {
		if (conn.isOnline()) {
			try {
				String content = "Pss_Mweb_Pnr_Retrieve[controlNumber]="
						+ URLEncoder.encode(bookingCode, "UTF-8")
						+ "&Pss_Mweb_Pnr_Retrieve[mobosrv]=FC";

				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://api.service.example:8443/ags-proxy/1.0.0/PNRRetrieve",
						content);
				ce.setHeaders(CommonCons.getHeader());
				ce.setCallback(new ConnectionQueueCallback() {

					@Override
					public void processResponse(final int returnCode,
							final byte[] response) {

						// For return code -1, the raw response bytes are shown as the dialog text.
						if (returnCode == -1) {
							showDialog(new String(response));
						} else {
							String res = new String(response);

							try {
								JSONObject data = new JSONObject(res);
								if (data.getBoolean("success")) {
									JSONObject Pss_Mweb_Pnr_Retrieve = data
											.getJSONObject("Pss_Mweb_Pnr_Retrieve");

									JSONObject resp = Pss_Mweb_Pnr_Retrieve;
									boolean error = false;
									String errorMessage = "";
									// A missing or null listTicket or itineraryInfo, an empty
									// value or "[]" gives the no-payment message.
									if (!resp.isNull("listTicket")
											&& resp.getString("listTicket")
													.trim().length() > 0
											&& !resp.getString("listTicket")
													.trim().equals("[]")) {
										// The ticket list is checked before the itinerary, so a
										// booking missing both reports no payment, not a date
										// problem.
										if (!resp.isNull("itineraryInfo")
												&& resp.getString(
														"itineraryInfo").trim()
														.length() > 0
												&& !resp.getString(
														"itineraryInfo").trim()
														.equals("[]")) {

											// the booking is valid only if at least one segment departs in the future
											error = true;
											// Each itinerary entry is parsed from depTime, as hour
											// and minute digits, followed by depDate, as day,
											// month and two-digit year digits. The time zone used
											// is the device's default one.
											SimpleDateFormat sdf = new SimpleDateFormat(
													"HHmmddMMyy");
											Date itinDate = null;
											Date todayDate = new Date();

											JSONObject itinerary = resp
													.getJSONObject("itineraryInfo");
											// The itinerary keys are visited in whatever order
											// names() returns; this is enough because a single
											// future departure clears the error.
											JSONArray itinContent = itinerary
													.names();
											Date now = new Date();
											try {

												for (int i = 0; i < itinContent
														.length(); i++) {
													String temp = resp
															.getJSONObject(
																	"itineraryInfo")
															.getJSONObject(
																	itinContent
																			.get(i)
																			.toString())
															.getString(
																	"depTime")
															+ resp.getJSONObject(
																	"itineraryInfo")
																	.getJSONObject(
																			itinContent
																					.get(i)
																					.toString())
																	.getString(
																			"depDate");
													itinDate = sdf.parse(temp);
													Logger.log(""
															+ itinDate
																	.compareTo(todayDate)
															+ " ugya "
															+ sdf.format(itinDate)
															+ " "
															+ sdf.format(todayDate));
													if (itinDate
															.compareTo(todayDate) > 0) {
														error = false;
														break;
													}
												}
											} catch (Exception introuble) {
												Logger.log(introuble
														.getMessage());
												showDialog(getString(R.string.invalid_flight_date));
												return;
											}
											if (error) {
												errorMessage = getString(R.string.invalid_flight_date);
											}
										} else {
											error = true;
											errorMessage = getString(R.string.no_payment);
										}
									} else {
										error = true;
										errorMessage = getString(R.string.no_payment);
									}
									if (error) {
										showDialog(errorMessage);
									} else {
										// On success, the whole retrieve object goes to Companion2
										// as the "param" string with source "start", which the row
										// listeners pass on as "companion1".
										Companion2 companion2 = new Companion2(
												context, container);

										Bundle extra = new Bundle();
										extra.putString("param",
												Pss_Mweb_Pnr_Retrieve
														.toString());
										extra.putString("source", "start");
										companion2.setArguments(extra);
										FragmentTransaction transaction = getFragmentManager()
												.beginTransaction();
										transaction.replace(((FrameLayout) container).getId(),
												companion2);
										transaction
												.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
										transaction.addToBackStack(null);
										transaction.commit();
									}
								} else {
									// When the reply has no errorException, the default text
									// already contains "PNR", so the loop below maps it to the
									// same default message.
									String errorMsg = data.optString("errorException",
											"Unable to retrieve Booking, please try again later");
									// Keys are tried in insertion order, so when an error text
									// contains more than one key, the first inserted key wins.
									// "PNR" is tried last because, as a short key, it can match
									// inside longer server texts. Text that matches no key is
									// shown to the user as it came from the server.
									for (String err : ERROR_MAP.keySet()) {
										if (errorMsg.contains(err)) {
											errorMsg = ERROR_MAP.get(err);
											break;
										}
									}
									showDialog(errorMsg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// This fragment is the progress callback here, so the field and the Start button
				// are locked while the request is queued and running.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {

			}
		} else {
			// The offline check runs before any request is built, so nothing is queued when no
			// connection is reported.
			new ArchDialogFragment(
					getActivity(),
					"This device is not connect to the internet. Please check your internet connectivity")
					.show(getFragmentManager(), "ArchDialog");
		}
	}

	/**
	 * Returns silently when the fragment is detached; otherwise posts the dialog to the UI thread,
	 * since network callbacks call it.
	 */
	private void showDialog(final String message) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new ArchDialogFragment(getActivity(), message).show(
						getFragmentManager(), "ArchDialog");
			}
		});
	}

	@Override
	public void startProgressBar() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				etBookingCode.setEnabled(false);
				btnStart.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	public void stopProgressBar() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				etBookingCode.setEnabled(true);
				btnStart.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Each time the fragment resumes, the session flag "isFirst" is set to true again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		session.createSessionBoolean("isFirst", true);
	}

	/**
	 * Uses the get-started string as the analytics screen name and sends one app view on every
	 * start, so returning from another screen counts again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Resources res = getActivity().getResources();
		String rawText = res.getString(R.string.my_flight_companion_get_started);

		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());

		// set screen name
		easyTracker.set("&cd", rawText);

		// send view
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Stores the flag passed in by the caller, replacing any earlier value.
	 */
	public void setBookingActive(boolean bool) {
		bookingCodeIsActive = bool;
	}

}
