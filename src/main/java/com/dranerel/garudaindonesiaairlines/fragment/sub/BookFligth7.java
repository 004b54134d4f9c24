/*
 * Collects and validates one passenger's title, names, GarudaMiles number and date of birth, with
 * one screen per passenger in a chain. Each screen reads the booking JSON saved in the session
 * under "booking", or the bundled default JSON when nothing is saved. It prefills from the
 * passenger entry at index order, and on Next writes a new entry back at that same index. Indices
 * below adult are adults and the rest are children. The chain pushes another instance with order+1
 * until the last passenger, then pushes BookFligth8; every step goes on the back stack, so Prev
 * returns to the one before.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.architania.archlib.tools.Assets;
import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFligth7 extends BaseFragment {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Booking document loaded in onCreateView and shared by the checkbox listener and the Next
	 * handler; Next changes it and saves the whole object back to the session.
	 */
	private JSONObject json;
	/**
	 * Host container whose id is the target of the replace transactions; Next casts it to
	 * FrameLayout.
	 */
	private ViewGroup containerFrame;
	private Session session;
	/**
	 * order is the zero-based passenger index and adult and child are the counts, so order runs
	 * from 0 to adult+child-1.
	 */
	private int order, adult, child;

	/**
	 * Used when the framework re-creates the fragment; context and container are then null and
	 * onCreateView fills them in, while the counts come back through onCreate.
	 */
	public BookFligth7() {
	}

	public BookFligth7(Context context, ViewGroup container, int order,
			int adult, int child) {
		this.context = context;
		this.containerFrame = container;
		this.order = order;
		this.adult = adult;
		this.child = child;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the framework re-creates the fragment, the constructor's values come back here.
		if (savedInstanceState != null) {
			order = savedInstanceState.getInt("order");
			adult = savedInstanceState.getInt("adult");
			child = savedInstanceState.getInt("child");
		}
	}

	/**
	 * Keeps the three counters so a re-created instance knows which passenger it shows and how the
	 * chain continues.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("order", order);
		outState.putInt("adult", adult);
		outState.putInt("child", child);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// Null only after re-creation, in which case the activity and the inflating container
		// stand in for the constructor arguments.
		if (context == null) {
			context = getActivity();
			containerFrame = container;
		}
		setTabIndex(1);
		int type = 0; // 0:Adult; 1:Child
		// With adult=2 and child=1, orders 0 and 1 are adults and order 2 is a child because 2 >
		// 1; the heading then reads "Passenger 3 of 3 (Child)".
		if (order > adult - 1)
			type = 1;
		((ContentActivity) getActivity()).getSupportActionBar().setTitle(
				"Passenger Information");
		this.inflater = inflater;
		View view = inflater.inflate(
				R.layout.fragment_flight_7_passenger_information, container,
				false);

		TypefaceTextView passengerInfo = (TypefaceTextView) view
				.findViewById(R.id.passengerOrder);
		final Spinner spinTitle = (Spinner) view.findViewById(R.id.spinTitle);
		final EditText etFirstName = (EditText) view
				.findViewById(R.id.textFirstName);
		final EditText etLastName = (EditText) view
				.findViewById(R.id.textLastName);
		final EditText etGarudaMiles = (EditText) view
				.findViewById(R.id.textGarudaMiles);
		final EditText etDateob = (EditText) view.findViewById(R.id.textDateob);
		CheckBox checkbox1 = (CheckBox) view.findViewById(R.id.checkBox1);
		LinearLayout conAsPass = (LinearLayout) view
				.findViewById(R.id.conAsPass);
		Button btnNext = (Button) view.findViewById(R.id.buttonNext);
		Button btnPrev = (Button) view.findViewById(R.id.buttonPrev);

		ArrayAdapter<String> adapterT;
		final int count = adult + child;
		String[] trips;
		// Children get their own title list, so a saved "title" index refers to a different array
		// for each type, and BookFligth8 reads it back with the matching array.
		if (type == 0) {
			passengerInfo.setText(new StringBuilder().append("Passenger ")
					.append(order + 1).append(" of ").append(count)
					.append(" (Adult)").toString());
			trips = getActivity().getResources().getStringArray(
					R.array.contact_title_booking);
		} else {
			passengerInfo.setText(new StringBuilder().append("Passenger ")
					.append(order + 1).append(" of ").append(count)
					.append(" (Child)").toString());
			trips = getActivity().getResources().getStringArray(
					R.array.contact_title_child);
		}

		adapterT = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_spinner_item, trips);
		adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinTitle.setAdapter(adapterT);

		// The block that copies the contact's name is offered only for the first passenger.
		if (order > 0) {
			conAsPass.setVisibility(View.GONE);
		}

		session = new Session(getActivity());
		// "-1" marks that no booking is saved yet, and the default asset JSON is parsed in its
		// place.
		String sess = session.getSessionString("booking", "-1");
		if (sess.equals("-1"))
			sess = Assets.readFromAssets(getActivity(),
					"json/default_garuda.json");
		try {
			json = new JSONObject(sess);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Checking copies the contact's title, first name and last name into the fields.
		// Unchecking clears only the two names and leaves the title selection as it is. Missing
		// contact data is ignored.
		checkbox1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					try {
						JSONObject contact = json.getJSONObject(
								"flight_booking").getJSONObject("contact");
						spinTitle.setSelection(contact.getInt("title"));
						etFirstName.setText(contact.getString("first_name"));
						etLastName.setText(contact.getString("last_name"));
					} catch (Exception e) {

					}
				} else {
					etFirstName.setText("");
					etLastName.setText("");
				}

			}
		});

		// Prefills from the saved entry at this index. If the array is shorter, getJSONObject
		// throws and the fields stay empty, as on a first visit.
		try {
			JSONObject flight_booking = json.getJSONObject("flight_booking");
			JSONArray passengers = flight_booking.getJSONArray("passenger");
			JSONObject passenger = passengers.getJSONObject(order);
			if (passenger != null) {
				spinTitle.setSelection(passenger.getInt("title"));
				etFirstName.setText(passenger.getString("first_name"));
				etLastName.setText(passenger.getString("last_name"));
				etGarudaMiles.setText(passenger
						.getString("garuda_miles_number"));
				etDateob.setText(passenger.getString("date_of_birth"));
			}
		} catch (JSONException e) {
		}

		// Both focus and click open the picker, so the field is filled through the dialog; the
		// click listener covers a field that already has focus.
		etDateob.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dateDialog(etDateob);
				}

			}
		});

		etDateob.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dateDialog(etDateob);
			}
		});

		btnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean passingValidate = true;

				// Template for the new passenger entry; the fields below overwrite its keys, and
				// any other keys it carries are kept.
				String sess = Assets.readFromAssets(getActivity(),
						"json/passenger.json");
				try {
					int spin = spinTitle.getSelectedItemPosition();
					String first = etFirstName.getText().toString().trim();
					String last = etLastName.getText().toString().trim();
					String dateOfBirth = etDateob.getText().toString().trim();
					int type = 0;
					if (order > adult - 1)
						type = 1;

					// Each failed check shows one dialog and returns, so nothing is saved and no
					// navigation happens. The checks run in order: title, first name, last name,
					// combined length, then date.
					if (type == 0) { // adult
						// Spinner position 0 counts as no title chosen.
						if (spin <= 0) {
							ArchDialogFragment dialog = new ArchDialogFragment(
									getActivity(), "Please pick title");
							dialog.show(getFragmentManager(), "ArchDialog");
							return;
						} else if (first.length() <= 0) {
							ArchDialogFragment dialog = new ArchDialogFragment(
									getActivity(),
									"Firstname can't be empty. Please fill it up");
							dialog.show(getFragmentManager(), "ArchDialog");
							return;
						} else if (last.length() <= 0) {
							ArchDialogFragment dialog = new ArchDialogFragment(
									getActivity(),
									"Lastname can't be empty. Please fill it up");
							dialog.show(getFragmentManager(), "ArchDialog");
							return;
						} else if ((first.length() + last.length()) > 33) {
							// The limit applies to the two trimmed names together, e.g. 20 + 14 =
							// 34 characters is rejected.
							ArchDialogFragment dialog = new ArchDialogFragment(
									getActivity(),
									"Fullname can't be more than 33 character");
							dialog.show(getFragmentManager(), "ArchDialog");
							return;
						} else if (dateOfBirth.length() > 0) {
							// For adults the date of birth is optional. When given, it is parsed
							// as dd-MM-yyyy, the format dateDialog writes, and must come to at
							// least 12 whole years before now.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"dd-MM-yyyy");
							int datediff = DateUtils.getDiffYears(
									sdf.parse(dateOfBirth), new Date(System
											.currentTimeMillis()));
							if (datediff < 12) { // adult must be at least
													// 12 y/o
								ArchDialogFragment dialog = new ArchDialogFragment(
										getActivity(),
										"Adult must be more than 12 years old");
								dialog.show(getFragmentManager(), "ArchDialog");
								return;
							}
						}
					} else { // child
						// Children follow the same title and name checks, but their date of birth
						// is required and must give from 2 to 11 years inclusive.
						if (spin <= 0) {
							ArchDialogFragment dialog = new ArchDialogFragment(
									getActivity(), "Please pick title");
							dialog.show(getFragmentManager(), "ArchDialog");
							return;
						} else if (first.length() <= 0) {
							ArchDialogFragment dialog = new ArchDialogFragment(
									getActivity(),
									"Firstname can't be empty. Please fill it up");
							dialog.show(getFragmentManager(), "ArchDialog");
							return;
						} else if (last.length() <= 0) {
							ArchDialogFragment dialog = new ArchDialogFragment(
									getActivity(),
									"Lastname can't be empty. Please fill it up");
							dialog.show(getFragmentManager(), "ArchDialog");
							return;
						} else if ((first.length() + last.length()) > 33) {
							ArchDialogFragment dialog = new ArchDialogFragment(
									getActivity(),
									"Fullname can't be more than 33 character");
							dialog.show(getFragmentManager(), "ArchDialog");
							return;
						} else if (dateOfBirth.length() <= 0) {
							ArchDialogFragment dialog = new ArchDialogFragment(
									getActivity(),
									"Date of Birth can't be empty. Please fill it up");
							dialog.show(getFragmentManager(), "ArchDialog");
							return;
						} else if (dateOfBirth.length() > 0) { // children
																// must be
																// between 2-11
																// y/o
							SimpleDateFormat sdf = new SimpleDateFormat(
									"dd-MM-yyyy");
							int datediff = DateUtils.getDiffYears(
									sdf.parse(dateOfBirth), new Date(System
											.currentTimeMillis()));
							if (datediff < 2 || datediff > 11) {
								ArchDialogFragment dialog = new ArchDialogFragment(
										getActivity(),
										"Children must be between 2 to 11 years old");
								dialog.show(getFragmentManager(), "ArchDialog");
								return;
							}
						}
					}

					// build passenger json and save it to session
					JSONObject passenger = new JSONObject(sess);
					passenger.put("type", type);
					passenger.put("title", spinTitle.getSelectedItemPosition());
					passenger.put("first_name", etFirstName.getText()
							.toString().trim());
					passenger.put("last_name", etLastName.getText().toString()
							.trim());
					passenger.put("garuda_miles_number", etGarudaMiles
							.getText().toString().trim());
					passenger.put("date_of_birth", etDateob.getText()
							.toString().trim());

					JSONObject flight_booking = json
							.getJSONObject("flight_booking");
					JSONArray passengers = flight_booking
							.getJSONArray("passenger");
					// org.json's indexed put replaces the entry at order and pads the array with
					// nulls if it is shorter, so each screen owns exactly its own slot.
					passengers.put(order, passenger);
					flight_booking.put("passenger", passengers);
					json.put("flight_booking", flight_booking);
					// The whole booking is written back under the same key read on entry, which is
					// where the later screens pick it up.
					session.createSessionString("booking", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}

				try {
					((ContentActivity) getActivity()).hideSoftKeyboard();
				} catch (Exception e) {
				}
				// The last passenger has order count-1; earlier passengers push the next
				// passenger's screen, and the last one pushes the summary.
				if (order < count - 1) {
					// slide-right -> call another step 7
					if (passingValidate) {
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						transaction
								.setCustomAnimations(R.animator.slide_in_right,
										R.animator.slide_out_left,
										R.animator.slide_in_left,
										R.animator.slide_out_right);
						// The next instance is handed the same context and container, so it skips
						// the re-creation fallback in onCreateView.
						transaction
								.replace(
										((FrameLayout) containerFrame).getId(),
										new BookFligth7(context, containerFrame,
												order + 1, adult, child));
						// The back stack entry lets Prev or the system back key return to this
						// screen, which then re-reads its saved entry.
						transaction.addToBackStack(null);
						transaction.commit();
					}
				} else {
					// call step 8
					if (passingValidate) {
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						transaction
								.setCustomAnimations(R.animator.slide_in_right,
										R.animator.slide_out_left,
										R.animator.slide_in_left,
										R.animator.slide_out_right);
						transaction.replace(
								((FrameLayout) containerFrame).getId(),
								new BookFligth8(context, containerFrame));
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}

			}
		});

		btnPrev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		return view;

	}

	/**
	 * Shows a date picker in a dialog and writes the chosen date into editext as dd-MM-yyyy, the
	 * format the Next validation parses.
	 */
	private void dateDialog(final EditText editext) {
		try {
			((ContentActivity) getActivity()).hideSoftKeyboard();
		} catch (Exception e1) {

		}
		View view = inflater.inflate(R.layout.date_picker, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		// Blocks focus inside the picker so its fields cannot be typed into.
		datePicker
				.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Button pick = (Button) view.findViewById(R.id.pick_date_button);

		Calendar c = Calendar.getInstance();
		String exist = editext.getText().toString().trim();

		try {
			// An empty field starts the picker at today. Otherwise the text is split on "-" into
			// day, month and year; malformed text is swallowed by the catch and the picker keeps
			// its default.
			if (exist.equals("")) {
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				datePicker.init(year, month, day, null);
			} else {
				String[] split = exist.split("-");
				int year = Integer.parseInt(split[2]);
				// Picker months are zero-based, so "03" becomes 2.
				int month = Integer.parseInt(split[1]) - 1;
				int day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, null);
			}
		} catch (Exception e1) {

		}
		final AlertDialog ad = new AlertDialog.Builder(getActivity())
				.setView(view).setInverseBackgroundForced(true).show();

		pick.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ad.dismiss();

				String day = Integer.toString(datePicker.getDayOfMonth());
				// Converts back to one-based, so index 2 gives "3", which is padded to "03" below.
				String month = Integer.toString((datePicker.getMonth() + 1));
				String year = Integer.toString(datePicker.getYear());

				if (day.length() == 1)
					day = "0" + day;
				if (month.length() == 1)
					month = "0" + month;
				// e.g. day 5 and month index 2 give "05-03-" followed by the four-digit year.
				String d = day + "-" + month + "-" + year;
				editext.setText(d);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the session's "isFirst" flag to false each time the screen resumes; session is
		// created in onCreateView, which runs before onResume.
		session.createSessionBoolean("isFirst", false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends an app-view hit to Google Analytics, with this step's screen name from resources
		// set as the "&cd" field.
		String screenName = getActivity().getResources().getString(
				R.string.bookflight7);
		EasyTracker easyTracker = EasyTracker
				.getInstance((ContentActivity) getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Imitates a hardware back press by sending a down event and then an up event for the back key
	 * to the activity.
	 */
	public void callBackButtonFunction() {
		getActivity().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		getActivity().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

}
