/*
 * Runs the flight schedule search screen: origin and destination airport spinners, two linked mode
 * switches (round trip and by date), and departure and return fields filled from date picker
 * dialogs. All search state lives in the JSON document stored in the session under "schedule". The
 * spinner listeners write the chosen airports into its "schedule" child, and the search button
 * adds the mode flags and dates, saves the document back, and moves to the next screen. Airport
 * lists come from two cache entries when both exist; otherwise getAirport requests them, caches
 * them and fills the spinners. onResume restores the switches from the saved schedule each time
 * the screen returns.
 */
package com.dranerel.garudaindonesiaairlines.fragment.schedule;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.model.Airport;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its container to be a FrameLayout, because the search button casts the container to get
 * the id it passes to the replace transaction.
 */
public class FragmentFlightSchedule2 extends BaseFragment {

	private ImageView ivTrip, ivByDate;
	private EditText etDepart, etReturn;
	/**
	 * The click handlers always set these two flags to opposite values, while onResume reads each
	 * flag from its own saved key.
	 */
	private boolean isRoundTrip = true, isByDate = false;
	private Spinner sOrigin, sDest;
	/**
	 * Both adapters start empty and are replaced once airport data is loaded; the selection
	 * listeners read items through these fields, so each must be the adapter currently set on its
	 * spinner.
	 */
	private ArrayAdapter<Airport> adapter, adapter2;

	private Cache cache;
	/**
	 * Holds the session document. Reads and writes go through its "schedule" child; if the saved
	 * string does not parse, the field keeps its null default.
	 */
	private JSONObject json;
	/**
	 * Indexes of the cached airports whose codes match the saved origin and destination. They stay
	 * 0, the first entry, when nothing matches.
	 */
	private int selectedOri = 0, selectedDest = 0;
	/**
	 * Kept so the date dialogs can inflate the picker layout after onCreateView returns.
	 */
	private LayoutInflater inflater;
	private Session session;
	private RelativeLayout layoutDep, layoutRet;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		setTabIndex(1);
		this.inflater = inflater;

		cache = new Cache(getActivity());
		View view = inflater.inflate(R.layout.fragment_flight_schedule_2,
				container, false);

		sOrigin = (Spinner) view.findViewById(R.id.spin_origin);
		sDest = (Spinner) view.findViewById(R.id.spin_dest);
		ivTrip = (ImageView) view.findViewById(R.id.switcherTrip);
		ivByDate = (ImageView) view.findViewById(R.id.switcherByDate);
		etDepart = (EditText) view.findViewById(R.id.et_departdate);
		etReturn = (EditText) view.findViewById(R.id.et_returndate);

		layoutDep = (RelativeLayout) view.findViewById(R.id.layout_dep);
		layoutRet = (RelativeLayout) view.findViewById(R.id.layout_ret);

		Button searchBtn = (Button) view.findViewById(R.id.buttonNext);

		// The session is read once here for the saved schedule, then written again by the search
		// button and onResume.
		session = new Session(getActivity());
		String sess = session.getSessionString("schedule", "");

		try {
			json = new JSONObject(sess);
		} catch (JSONException e1) {
		}

		// The empty arrays give both spinners an adapter before any airport data exists; the
		// selection listeners check getCount() before reading an item.
		Airport[] o = {};
		adapter = new ArrayAdapter<Airport>(getActivity(),
				R.layout.simple_spinner_item, o);
		adapter2 = new ArrayAdapter<Airport>(getActivity(),
				R.layout.simple_spinner_item, o);
		sOrigin.setAdapter(adapter);
		sDest.setAdapter(adapter2);

		// Acts as one half of a two-way choice. Each tap flips both flags and swaps both switch
		// images. Leaving round trip (true to false) turns on by date and clears the return field.
		ivTrip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isRoundTrip) {
					isRoundTrip = false;
					isByDate = true;
					ivTrip.setImageResource(R.drawable.switcher_unactive);
					ivByDate.setImageResource(R.drawable.switcher_active);

					if (isByDate) {
						etReturn.setText("");
					}

				} else {
					isRoundTrip = true;
					isByDate = false;
					ivTrip.setImageResource(R.drawable.switcher_active);
					ivByDate.setImageResource(R.drawable.switcher_unactive);

					if (isByDate) {
						etReturn.setText("");
					}
				}
			}
		});

		// Mirror of the trip switch: turning by date on turns round trip off and the reverse, with
		// the images swapped to match.
		ivByDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isByDate) {
					isByDate = false;
					isRoundTrip = true;

					ivByDate.setImageResource(R.drawable.switcher_unactive);
					ivTrip.setImageResource(R.drawable.switcher_active);

				} else {
					isByDate = true;
					isRoundTrip = false;

					ivByDate.setImageResource(R.drawable.switcher_active);
					ivTrip.setImageResource(R.drawable.switcher_unactive);
				}
			}
		});

		// Focus changes do nothing, so a date can be set only through the picker that a click
		// opens.
		etDepart.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		// The departure picker limits the choice to dates from today up to one year ahead.
		etDepart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateDialog(etDepart);
			}
		});

		etReturn.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		// The return picker uses the current departure text, when there is one, as its earliest
		// date.
		etReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateDialog2(etReturn);
			}
		});

		// Copies the six Airport fields of the chosen item into a fresh JSON object and stores it
		// as schedule.origin, where the search button's save picks it up. It also fires after the
		// adapters are replaced during loading, so the stored origin follows whatever the spinner
		// shows.
		sOrigin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {

					if (sOrigin.getAdapter().getCount() > 0
							&& sOrigin.getAdapter() != null) {
						Airport a = adapter.getItem(position);
						JSONObject obj = new JSONObject();
						obj.put("code", a.getCode());
						obj.put("name", a.getName());
						obj.put("cityCode", a.getCityCode());
						obj.put("cityName", a.getCityName());
						obj.put("countryCode", a.getCountryCode());
						obj.put("countryName", a.getCountryName());

						// getJSONObject returns the child held inside json, so the put edits json
						// in place; the next line stores the same reference again.
						JSONObject schedule = json.getJSONObject("schedule");
						schedule.put("origin", obj);
						json.put("schedule", schedule);
					}

				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Same steps as the origin listener, storing the chosen airport as schedule.destination.
		sDest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if (sDest.getAdapter().getCount() > 0
							&& sDest.getAdapter() != null) {
						Airport a = adapter2.getItem(position);
						JSONObject obj = new JSONObject();
						obj.put("code", a.getCode());
						obj.put("name", a.getName());
						obj.put("cityCode", a.getCityCode());
						obj.put("cityName", a.getCityName());
						obj.put("countryCode", a.getCountryCode());
						obj.put("countryName", a.getCountryName());

						JSONObject schedule = json.getJSONObject("schedule");
						schedule.put("destination", obj);
						json.put("schedule", schedule);
					}

				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Checks the dates required for the mode, fills in default dates otherwise, saves the
		// whole schedule to the session, then opens the next screen.
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String dateDep = etDepart.getText().toString().trim();
					String dateRet = etReturn.getText().toString().trim();

					// In by-date mode the user must pick dates. A round trip needs both fields and
					// a one-way trip only the departure. A missing date shows a dialog and returns
					// before anything is saved.
					if (isByDate) {
						if (isRoundTrip) {
							if (!(dateDep.length() > 0 && dateRet.length() > 0)) {
								ArchDialogFragment a = new ArchDialogFragment(
										getActivity(),
										"Please pick departure and return date first");
								a.show(getFragmentManager(), "ArchDialog");
								return;
							}
						} else {
							if (!(dateDep.length() > 0)) {
								ArchDialogFragment a = new ArchDialogFragment(
										getActivity(),
										"Please pick departure date first");
								a.show(getFragmentManager(), "ArchDialog");
								return;
							}
						}

					} else {
						// Without picked dates, search from today to two days ahead
						Calendar c = DateUtils
								.getCalendar(new Date(System.currentTimeMillis()));
						// Builds dd-MM-yyyy with zero padding. Calendar months are zero-based,
						// hence the +1. For example, day 5 of month index 2 gives "05-03-"
						// followed by the year.
						int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
						int month = c.get(Calendar.MONTH) + 1;
						int year = c.get(Calendar.YEAR);

						if (dayOfMonth < 10) {
							dateDep = "0" + dayOfMonth;
						} else {
							dateDep = "" + dayOfMonth;
						}

						if (month < 10) {
							dateDep += "-0" + month;
						} else {
							dateDep += "-" + month;
						}

						dateDep += "-" + year;

						// Calendar.add carries over into the next month and year. Day 30 of a
						// 31-day month becomes day 1 of the next month, and day 31 of the last
						// month becomes day 2 of the first month of the next year.
						c.add(Calendar.DAY_OF_MONTH, 2);
						dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
						month = c.get(Calendar.MONTH) + 1;
						year = c.get(Calendar.YEAR);

						if (dayOfMonth < 10) {
							dateRet = "0" + dayOfMonth;
						} else {
							dateRet = "" + dayOfMonth;
						}

						if (month < 10) {
							dateRet += "-0" + month;
						} else {
							dateRet += "-" + month;
						}

						dateRet += "-" + year;
					}

					// The flags and both dates are written into the same schedule object that
					// holds origin and destination. The document is then saved under the key it
					// was loaded from.
					JSONObject schedule = json.getJSONObject("schedule");
					schedule.put("isRoundTrip", isRoundTrip);
					schedule.put("isByDate", isByDate);
					schedule.put("dateDep", dateDep);
					schedule.put("dateRet", dateRet);
					json.put("schedule", schedule);

					session.createSessionString("schedule",
							json.toString());

					// By-date searches go to FragmentFlightSchedule3b and the others to
					// FragmentFlightSchedule3. Both use the same slide animations and the back
					// stack name "fSchedule2", so Back returns to this screen.
					if (isByDate) {
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						transaction.setCustomAnimations(
								R.animator.slide_in_right,
								R.animator.slide_out_left,
								R.animator.slide_in_left,
								R.animator.slide_out_right);
						transaction.replace(
								((FrameLayout) container).getId(),
								new FragmentFlightSchedule3b());
						transaction.addToBackStack("fSchedule2");
						transaction.commit();
					} else
					{
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						transaction.setCustomAnimations(
								R.animator.slide_in_right,
								R.animator.slide_out_left,
								R.animator.slide_in_left,
								R.animator.slide_out_right);
						transaction.replace(
								((FrameLayout) container).getId(),
								new FragmentFlightSchedule3());
						transaction.addToBackStack("fSchedule2");
						transaction.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Uses the cached lists only when both the origin and destination entries exist. If either
		// is missing, or anything in the try fails, getAirport fetches them instead.
		if (cache.isCacheExists(Cache.MASTER_AIRPORT_CODE)
				&& cache.isCacheExists(Cache.MASTER_AIRPORTS_CODE)) {
			try {
				JSONArray airports = new JSONArray(
						cache.getCache(Cache.MASTER_AIRPORT_CODE));
				// Array sizes come from the cached JSON, so the spinners show exactly the cached
				// entries in cached order.
				final Airport[] ob = new Airport[airports.length()];

				JSONArray airportsDest = new JSONArray(
						cache.getCache(Cache.MASTER_AIRPORTS_CODE));
				final Airport[] obDest = new Airport[airportsDest.length()];

				// The saved schedule must already hold origin and destination objects with a
				// "code" key. If one is missing, a JSONException is thrown and the catch below
				// falls back to getAirport.
				JSONObject schedule = json.getJSONObject("schedule");
				JSONObject origin = schedule.getJSONObject("origin");
				JSONObject destination = schedule.getJSONObject("destination");
				int i = 0;
				for (; i < airports.length(); i++) {
					JSONObject a = airports.getJSONObject(i);

					Airport airport = new Airport();
					airport.setCode(a.getString("code"));
					airport.setName(a.getString("name"));
					airport.setCityCode(a.getString("cityCode"));
					airport.setCityName(a.getString("cityName"));
					airport.setCountryCode(a.getString("countryCode"));
					airport.setCountryName(a.getString("countryName"));
					ob[i] = airport;
					// Keeps scanning after a match, so when codes repeat the last matching index
					// wins.
					if (airport.getCode().equals(origin.getString("code"))) {
						selectedOri = i;
					}
				}

				for (i = 0; i < airportsDest.length(); i++) {
					JSONObject a = airportsDest.getJSONObject(i);

					Airport airport = new Airport();
					airport.setCode(a.getString("code"));
					airport.setName(a.getString("name"));
					airport.setCityCode(a.getString("cityCode"));
					airport.setCityName(a.getString("cityName"));
					airport.setCountryCode(a.getString("countryCode"));
					airport.setCountryName(a.getString("countryName"));
					obDest[i] = airport;
					if (airport.getCode().equals(destination.getString("code"))) {
						selectedDest = i;
					}
				}

				// The new adapters are set before the saved indexes are applied, so selectedOri
				// and selectedDest refer to the freshly built lists.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							adapter = new ArrayAdapter<Airport>(getActivity(),
									R.layout.simple_spinner_item, ob);
							adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
							sOrigin.setAdapter(adapter);

							adapter2 = new ArrayAdapter<Airport>(getActivity(),
									R.layout.simple_spinner_item, obDest);
							adapter2.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
							sDest.setAdapter(adapter2);

							// Restoring the selections fires the item listeners, which write the
							// same airports back into the schedule.
							sOrigin.setSelection(selectedOri);
							sDest.setSelection(selectedDest);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while reading the cache, from unparsable text to a missing field,
				// ends in a network request for fresh lists.
				getAirport();
			}
		} else {
			getAirport();
		}

		return view;
	}

	@Override
	public void onResume() {
		// Records "isFirst" as false in the session every time this screen resumes.
		super.onResume();

		session.createSessionBoolean("isFirst", false);

		try {
			// Any missing key, or a null document, ends the block silently and leaves the flags
			// and images as they were.
			JSONObject schedule = json.getJSONObject("schedule");

			// The switch images and the isRoundTrip and isByDate flags both come from the saved
			// schedule, so they agree after a view is recreated.
			if (schedule.getBoolean("isRoundTrip")) {
				isRoundTrip = true;
				ivTrip.setImageResource(R.drawable.switcher_active);
			} else
			{
				isRoundTrip = false;
				ivTrip.setImageResource(R.drawable.switcher_unactive);
			}

			if (schedule.getBoolean("isByDate")) {
				isByDate = true;
				ivByDate.setImageResource(R.drawable.switcher_active);
				// This method only makes the date rows visible and never hides them. The return
				// row appears only when the saved trip is also a round trip.
				layoutDep.setVisibility(View.VISIBLE);
				if (isRoundTrip) {
					layoutRet.setVisibility(View.VISIBLE);
				}
			} else
			{
				isByDate = false;
				ivByDate.setImageResource(R.drawable.switcher_unactive);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends a GET with the common headers through the shared ConnectionQueue. The callback parses
	 * the master airport response, stores three lists in the cache, and fills both spinners.
	 */
	private void getAirport() {
		try {
			ConnectionEntity ce = new ConnectionEntity("GET",
					"https://airline-proxy.example:8443/ags-proxy/1.0.0/MasterAirport");
			ce.setHeaders(CommonCons.getHeader());

			ce.setCallback(new ConnectionQueueCallback() {

				@Override
				public void processResponse(int returnCode, byte[] response) {
					// A return code of -1 counts as failure, and nothing changes: no cache write
					// and no spinner update.
					if (returnCode != -1) {
						// Decodes the body with the platform default charset before parsing it as
						// JSON.
						String res = new String(response);

						try {
							JSONObject json = new JSONObject(res);
							// A response without "Pss_Master_Airports" is ignored in the same way
							// as a failed request.
							if (json.has("Pss_Master_Airports")) {
								JSONObject masterAirport = json
										.getJSONObject("Pss_Master_Airports");
								final JSONArray airports = masterAirport
										.getJSONArray("airports");

								final JSONArray airportsDest = masterAirport
										.getJSONArray("airportsDest");

								final Airport[] ob = new Airport[airports
								                                 .length()];
								final Airport[] obDest = new Airport[airportsDest
								                                    .length()];

								int i = 0;
								for (; i < airports.length(); i++) {
									JSONObject a = airports.getJSONObject(i);

									Airport airport = new Airport();
									airport.setCode(a.getString("code"));
									airport.setName(a.getString("name"));
									airport.setCityCode(a.getString("cityCode"));
									airport.setCityName(a.getString("cityName"));
									airport.setCountryCode(a
											.getString("countryCode"));
									airport.setCountryName(a
											.getString("countryName"));
									ob[i] = airport;
								}

								for (i = 0; i < airportsDest.length(); i++) {
									JSONObject a = airportsDest.getJSONObject(i);

									Airport airport = new Airport();
									airport.setCode(a.getString("code"));
									airport.setName(a.getString("name"));
									airport.setCityCode(a.getString("cityCode"));
									airport.setCityName(a.getString("cityName"));
									airport.setCountryCode(a
											.getString("countryCode"));
									airport.setCountryName(a
											.getString("countryName"));
									obDest[i] = airport;
								}

								// The two lists are cached before the spinners are updated, so the
								// next visit takes the cache path in onCreateView.
								cache.writeCache(Cache.MASTER_AIRPORT_CODE,
										airports.toString());

								cache.writeCache(
										Cache.MASTER_AIRPORTS_CODE,
										airportsDest.toString());

								// The arrival/departure list is only cached here. If it is
								// missing, the exception comes after the first two cache writes,
								// and the spinners are not updated.
								JSONArray airportsArrivalDeparture = masterAirport
										.getJSONArray("airportsArrivalDeparture");

								cache.writeCache(
										Cache.MASTER_AIRPORT_ARR_DEP_CODE,
										airportsArrivalDeparture.toString());

								// The response may arrive off the UI thread, so the adapters are
								// swapped on it. No saved selection is applied here, so each
								// spinner starts at its first airport and its listener stores that
								// airport.
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											adapter = new ArrayAdapter<Airport>(
													getActivity(),
													R.layout.simple_spinner_item,
													ob);
											adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
											sOrigin.setAdapter(adapter);

											adapter2 = new ArrayAdapter<Airport>(
													getActivity(),
													R.layout.simple_spinner_item,
													obDest);
											adapter2.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
											sDest.setAdapter(adapter2);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			ConnectionQueue cq = ConnectionQueue.getInstance();

			cq.setProgressBarCallback(null);
			cq.addConnection(ce);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the departure date picker in a dialog, starting from the current field text or from
	 * today when the field is empty. The Pick button writes the date back as dd-MM-yyyy.
	 */
	@SuppressLint("NewApi")
	private void dateDialog(final EditText editext) {
		// Hiding the keyboard depends on the host being a ContentActivity, and any failure is
		// ignored so the dialog still opens.
		try {
			((ContentActivity) getActivity()).hideSoftKeyboard();
		} catch (Exception e1) {
		}
		View view = inflater.inflate(R.layout.date_picker, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		// Blocking descendant focus stops the picker's inner fields from taking keyboard input, so
		// dates change only through the picker controls.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Button pick = (Button) view.findViewById(R.id.pick_date_button);
		// c starts at the current time and is moved forward and back below: first to the one-year
		// maximum, then back to today.
		final Calendar c = Calendar.getInstance();
		String exist = editext.getText().toString().trim();

		try {

			// Keeps the picked date between today and one year ahead on older platforms
			DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {

					// Resets the picker when a chosen date falls outside the window. Anything
					// before now snaps to today, and anything after now plus one year snaps to
					// that limit.
					Calendar newDate = Calendar.getInstance();
					newDate.set(year, monthOfYear, dayOfMonth);

					Calendar current = Calendar.getInstance();
					if (current.after(newDate)) {
						view.init(current.get(Calendar.YEAR),
								current.get(Calendar.MONTH),
								current.get(Calendar.DAY_OF_MONTH), this);
					} else {
						current.add(Calendar.YEAR, 1);
						if (newDate.after(current)) {
							view.init(current.get(Calendar.YEAR),
									current.get(Calendar.MONTH),
									current.get(Calendar.DAY_OF_MONTH), this);
						}
					}
				}
			};

			String yearText = new StringBuilder().append(
					c.get(Calendar.YEAR)).toString();
			String monthText = new StringBuilder().append(
					c.get(Calendar.MONTH) + 1).toString();
			String dayText = new StringBuilder().append(
					c.get(Calendar.DAY_OF_MONTH)).toString();
			if (dayText.length() == 1) {
				dayText = "0" + dayText;
			}

			if (monthText.length() == 1) {
				monthText = "0" + monthText;
			}
			String min = new StringBuilder().append(dayText).append("-")
					.append(monthText).append("-").append(yearText).toString();

			// From here c stands one year ahead and serves as the upper limit.
			c.add(Calendar.YEAR, 1);
			yearText = new StringBuilder().append(c.get(Calendar.YEAR))
					.toString();
			monthText = new StringBuilder().append(c.get(Calendar.MONTH) + 1)
					.toString();
			dayText = new StringBuilder().append(
					c.get(Calendar.DAY_OF_MONTH)).toString();
			if (dayText.length() == 1) {
				dayText = "0" + dayText;
			}

			if (monthText.length() == 1) {
				monthText = "0" + monthText;
			}
			String max = new StringBuilder().append(dayText).append("-")
					.append(monthText).append("-").append(yearText).toString();

			// Newer platforms get a hard maximum date. Older ones instead start the picker at the
			// one-year limit with the listener attached to enforce the window.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				datePicker.setMaxDate(new SimpleDateFormat("dd-MM-yyyy")
						.parse(max).getTime());
			} else
			{
				datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH), dateChangedListener);
			}

			// When the field is empty, c goes back one year to today and the picker opens there.
			if (exist.equals("")) {
				c.add(Calendar.YEAR, -1);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				datePicker.init(year, month, day, dateChangedListener);
			} else
			{
				// Existing text is taken as dd-MM-yyyy split on "-", and the month is reduced by
				// one because DatePicker months are zero-based.
				String[] split = exist.split("-");
				int year = Integer.parseInt(split[2]);
				int month = Integer.parseInt(split[1]) - 1;
				int day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, dateChangedListener);
			}

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// The dialog is shown before the Pick listener is attached. The listener closes the dialog
		// and writes the date straight into the field that was passed in.
		final AlertDialog ad = new AlertDialog.Builder(getActivity())
				.setView(view).setInverseBackgroundForced(true).show();
		pick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ad.dismiss();

				// Formats the picked date back into dd-MM-yyyy with zero padding. Day 7 with month
				// index 2 gives "07-03-" plus the year, the same form the search button saves and
				// dateDialog2 parses.
				String day = java.lang.Integer.toString(datePicker
						.getDayOfMonth());
				String month = java.lang.Integer.toString(datePicker.getMonth() + 1);
				String year = java.lang.Integer.toString(datePicker.getYear());

				if (day.length() == 1)
					day = "0" + day;
				if (month.length() == 1)
					month = "0" + month;

				String d = new StringBuilder().append(day).append("-")
						.append(month).append("-").append(year).toString();

				editext.setText(d);

			}
		});
	}

	/**
	 * Opens the return date picker. Its earliest date is the departure date if one is set,
	 * otherwise today, and on newer platforms its latest date is one year from today.
	 */
	@SuppressLint("NewApi")
	private void dateDialog2(final EditText editext) {
		try {
			((ContentActivity) getActivity()).hideSoftKeyboard();
		} catch (Exception e1) {
		}
		View view = inflater.inflate(R.layout.date_picker, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Button pick = (Button) view.findViewById(R.id.pick_date_button);
		final Calendar c = Calendar.getInstance();
		String exist = editext.getText().toString().trim();

		try {

			// Keeps the picked date between today and one year ahead on older platforms
			DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {

					Calendar newDate = Calendar.getInstance();
					newDate.set(year, monthOfYear, dayOfMonth);

					Calendar current = Calendar.getInstance();
					if (current.after(newDate)) {
						view.init(current.get(Calendar.YEAR),
								current.get(Calendar.MONTH),
								current.get(Calendar.DAY_OF_MONTH), this);
					} else {
						current.add(Calendar.YEAR, 1);
						if (newDate.after(current)) {
							view.init(current.get(Calendar.YEAR),
									current.get(Calendar.MONTH),
									current.get(Calendar.DAY_OF_MONTH), this);
						}
					}
				}
			};

			// The departure text is parsed with the same dd-MM-yyyy pattern dateDialog writes. A
			// ParseException skips the rest of the setup, but the dialog still opens.
			String depDate = etDepart.getText().toString().trim();

			if (depDate.length() > 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					datePicker.setMinDate(new SimpleDateFormat("dd-MM-yyyy")
							.parse(depDate).getTime());
				} else
				{
					datePicker.init(c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
							dateChangedListener);
				}
			} else
			{
				String yearText = new StringBuilder().append(
						c.get(Calendar.YEAR)).toString();
				String monthText = new StringBuilder().append(
						c.get(Calendar.MONTH) + 1).toString();
				String dayText = new StringBuilder().append(
						c.get(Calendar.DAY_OF_MONTH)).toString();
				if (dayText.length() == 1) {
					dayText = "0" + dayText;
				}

				if (monthText.length() == 1) {
					monthText = "0" + monthText;
				}
				String min = new StringBuilder().append(dayText).append("-")
						.append(monthText).append("-").append(yearText)
						.toString();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					datePicker.setMinDate(new SimpleDateFormat("dd-MM-yyyy")
							.parse(min).getTime());
				} else
				{
					datePicker.init(c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
							dateChangedListener);
				}
			}

			// Only newer platforms get the one-year maximum; on older ones the limits rely on the
			// date-changed listener.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				c.add(Calendar.YEAR, 1);
				String yearText = new StringBuilder().append(
						c.get(Calendar.YEAR)).toString();
				String monthText = new StringBuilder().append(
						c.get(Calendar.MONTH) + 1).toString();
				String dayText = new StringBuilder().append(
						c.get(Calendar.DAY_OF_MONTH)).toString();
				if (dayText.length() == 1) {
					dayText = "0" + dayText;
				}

				if (monthText.length() == 1) {
					monthText = "0" + monthText;
				}
				String max = new StringBuilder().append(dayText).append("-")
						.append(monthText).append("-").append(yearText)
						.toString();
				datePicker.setMaxDate(new SimpleDateFormat("dd-MM-yyyy")
						.parse(max).getTime());
			}

			if (exist.equals("")) {
				c.add(Calendar.YEAR, -1);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				datePicker.init(year, month, day, dateChangedListener);
			} else
			{
				// A saved return date reopens the picker at that date, with the month made
				// zero-based.
				String[] split = exist.split("-");
				int year = Integer.parseInt(split[2]);
				int month = Integer.parseInt(split[1]) - 1;
				int day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, dateChangedListener);
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		final AlertDialog ad = new AlertDialog.Builder(getActivity())
				.setView(view).setInverseBackgroundForced(true).show();
		pick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ad.dismiss();

				String day = java.lang.Integer.toString(datePicker
						.getDayOfMonth());
				String month = java.lang.Integer.toString(datePicker.getMonth() + 1);
				String year = java.lang.Integer.toString(datePicker.getYear());

				if (day.length() == 1)
					day = "0" + day;
				if (month.length() == 1)
					month = "0" + month;

				// Writes the picked return date in the same padded dd-MM-yyyy form as the
				// departure field.
				String d = new StringBuilder().append(day).append("-")
						.append(month).append("-").append(year).toString();

				editext.setText(d);
			}
		});
	}

	/**
	 * Reports a screen view to the analytics tracker each time the fragment starts. It sets the
	 * screen name from resources, then sends an app-view hit.
	 */
	@Override
	public void onStart() {
	   super.onStart();
	   String screenName = getActivity().getResources()
			   .getString(R.string.flightschedule2);
	   EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());

	   easyTracker.set("&cd", screenName);
	   easyTracker.send(MapBuilder.createAppView().build());
	 }
}
