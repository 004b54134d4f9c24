/*
 * Shows a read-only summary of the booking stored in the session under "booking": route city
 * names, the guest total, one row per passenger split into adult and child sections, and the
 * contact's details. It reads the same JSON the passenger screens write and treats indices below
 * the adult count as adults and the rest as children. Next pushes BookFligth9 tagged "bookStep9"
 * under back stack name "bookStep8", and Prev pops back to the last passenger screen.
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
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFligth8 extends BaseFragment {
	private Context context;
	private JSONObject json;
	private Session session;
	private ViewGroup containerFrame;

	/**
	 * Used on re-creation; context and container are then null, and onCreateView falls back to the
	 * activity and the inflating container.
	 */
	public BookFligth8() {
	}

	public BookFligth8(Context context, ViewGroup container) {
		this.context = context;
		containerFrame = container;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (context == null)
			context = getActivity();
		if (containerFrame == null)
			containerFrame = container;
		setTabIndex(1);
		((ContentActivity) getActivity()).getSupportActionBar().setTitle(
				"Booking Details");
		View view = inflater.inflate(
				R.layout.fragment_flight_8_booking_details, container, false);

		// source view
		EditText etOrigin = (EditText) view.findViewById(R.id.et_origin);
		EditText etDest = (EditText) view.findViewById(R.id.et_dest);
		LinearLayout adultLayout = (LinearLayout) view
				.findViewById(R.id.layout_adult_detail);
		LinearLayout childLayout = (LinearLayout) view
				.findViewById(R.id.layout_child_detail);
		TypefaceTextView textGuest = (TypefaceTextView) view
				.findViewById(R.id.textGuestCount);

		session = new Session(getActivity());
		// Same sentinel and fallback as the passenger screens: "-1" means nothing is saved, so the
		// default asset JSON is used.
		String sess = session.getSessionString("booking", "-1");
		if (sess.equals("-1"))
			sess = Assets.readFromAssets(getActivity(),
					"json/default_garuda.json");
		
		try {
			json = new JSONObject(sess);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Adult titles; the contact's title index is also looked up in this array further down.
		String[] salutation = context.getResources().getStringArray(
				R.array.contact_title_booking);
		// Route, counts and all passenger rows share one try block. The first missing key or index
		// ends it, which keeps the rows already added and silently leaves out the rest.
		try {
			JSONObject flight_booking = json.getJSONObject("flight_booking");
			JSONObject origin = flight_booking.getJSONObject("origin");
			JSONObject destination = flight_booking
					.getJSONObject("destination");
			etOrigin.setText(origin.getString("cityName"));
			etDest.setText(destination.getString("cityName"));
			// get guest detail from session
			int adultCount = flight_booking.getInt("adult");
			int childCount = flight_booking.getInt("child");
			// A zero count hides the whole section instead of showing an empty list.
			if (adultCount <= 0) {
				// adult count 0 : disable layout
				adultLayout.setVisibility(View.GONE);
			}
			if (childCount <= 0) {
				// disable layout
				childLayout.setVisibility(View.GONE);
			}
			String guest=context.getResources().getString(R.string.guest);
			// e.g. 2 adults and 1 child give "3 " followed by the guest string.
			textGuest.setText(new StringBuilder()
					.append(adultCount + childCount).append(" ")
					.append(guest).toString());

			JSONArray passengers = flight_booking.getJSONArray("passenger");
			int idx = 0;
			// ADULT inflate
			for (int i = 0; i < adultCount; i++) {
				idx = i;
				// Each row is inflated without a parent and appended with addView. It shows the
				// salutation and names, and "-" where the miles number or date of birth is empty.
				JSONObject passenger = passengers.getJSONObject(i);
				LinearLayout ll = (LinearLayout) inflater.inflate(
						R.layout.item_passenger, null, false);
				TypefaceTextView textNama = (TypefaceTextView) ll
						.findViewById(R.id.textNama);
				TypefaceTextView textGarudaMiles = (TypefaceTextView) ll
						.findViewById(R.id.textGarudaMilesNumber);
				TypefaceTextView textDob = (TypefaceTextView) ll
						.findViewById(R.id.textDOB);
				// The saved "title" is the spinner position from the passenger screen, used here
				// as an index into the same adult title array.
				String nama = new StringBuilder()
						.append(salutation[passenger.getInt("title")])
						.append(" ").toString();
				nama = new StringBuilder().append(nama)
						.append(passenger.getString("first_name")).append(" ")
						.append(passenger.getString("last_name")).toString();
				textNama.setText(nama);
				if (passenger.getString("garuda_miles_number").length() > 0) {
					textGarudaMiles.setText("GarudaMiles Number : "
							+ passenger.getString("garuda_miles_number"));
				} else {
					textGarudaMiles.setText("GarudaMiles Number : -");
				}
				if (passenger.getString("date_of_birth").length() > 0) {
					textDob.setText("Date of Birth : "
							+ passenger.getString("date_of_birth"));
				} else {
					textDob.setText("Date of Birth : -");
				}
				adultLayout.addView(ll);
			}
			// Trace: with adult=2 and child=1, idx is 1 after the loop, so the increment makes the
			// child loop start at index 2. With no adults, idx stays 0.
			if (adultCount > 0)
				idx++;// means that passenger for child start at idx+1;
			// CHILD inflate
			String[] salutationChild = context.getResources().getStringArray(
					R.array.contact_title_child);
			// Child rows resolve titles against the child array, matching the list the passenger
			// screen offered for children.
			for (int i = idx; i < adultCount + childCount; i++) {
				JSONObject passenger = passengers.getJSONObject(i);
				LinearLayout ll = (LinearLayout) inflater.inflate(
						R.layout.item_passenger, null, false);
				TypefaceTextView textNama = (TypefaceTextView) ll
						.findViewById(R.id.textNama);
				TypefaceTextView textGarudaMiles = (TypefaceTextView) ll
						.findViewById(R.id.textGarudaMilesNumber);
				TypefaceTextView textDob = (TypefaceTextView) ll
						.findViewById(R.id.textDOB);
				String nama = new StringBuilder()
						.append(salutationChild[passenger.getInt("title")])
						.append(" ").toString();
				nama = new StringBuilder().append(nama)
						.append(passenger.getString("first_name")).append(" ")
						.append(passenger.getString("last_name")).toString();
				textNama.setText(nama);
				if (passenger.getString("garuda_miles_number").length() > 0) {
					textGarudaMiles.setText("GarudaMiles Number : "
							+ passenger.getString("garuda_miles_number"));
				} else {
					textGarudaMiles.setText("GarudaMiles Number : -");
				}
				if (passenger.getString("date_of_birth").length() > 0) {
					textDob.setText("Date of Birth : "
							+ passenger.getString("date_of_birth"));
				} else {
					textDob.setText("Date of Birth : -");
				}
				childLayout.addView(ll);
			}
		} catch (Exception e) {

		}

		// textview contact
		TypefaceTextView textNamaContact = (TypefaceTextView) view
				.findViewById(R.id.textNamaContact);
		TypefaceTextView textPhone = (TypefaceTextView) view
				.findViewById(R.id.textPhone);
		TypefaceTextView textMobile = (TypefaceTextView) view
				.findViewById(R.id.textMobile);
		TypefaceTextView textEmail = (TypefaceTextView) view
				.findViewById(R.id.textEmail);
		Button btnNext = (Button) view.findViewById(R.id.buttonNext);
		Button btnPrev = (Button) view.findViewById(R.id.buttonPrev);
		try {
			JSONObject flight_booking = json.getJSONObject("flight_booking");
			JSONObject contact = flight_booking.getJSONObject("contact");
			String namaContact = new StringBuilder()
					.append(salutation[contact.getInt("title")]).append(" ")
					.toString();
			namaContact = new StringBuilder().append(namaContact)
					.append(contact.getString("first_name")).append(" ")
					.append(contact.getString("last_name")).toString();
			textNamaContact.setText(namaContact);
			// The country code and number are joined with no separator, and the same is done for
			// mobile below.
			textPhone.setText(new StringBuilder()
					.append(contact.getString("phone_country_code"))
					.append(contact.getString("phone_number")).toString());
			textMobile.setText(new StringBuilder()
					.append(contact.getString("mobile_country_code"))
					.append(contact.getString("mobile_number")).toString());
			textEmail.setText(contact.getString("email"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		btnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Logger.log("btnNext clicked!");
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.animator.slide_in_right,
						R.animator.slide_out_left, R.animator.slide_in_left,
						R.animator.slide_out_right);
				// The tag and the named back stack entry let this step be found or popped to by
				// those names.
				transaction.replace(((FrameLayout) containerFrame).getId(),
						new BookFligth9(context, containerFrame),"bookStep9");
				transaction.addToBackStack("bookStep8");
				transaction.commit();
			}
		});

		btnPrev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Same session flag write as on the passenger screens.
		session.createSessionBoolean("isFirst", false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics screen view as on the passenger screens, using this step's screen name.
		String screenName = getActivity().getResources().getString(
				R.string.bookflight8);
		EasyTracker easyTracker = EasyTracker
				.getInstance((ContentActivity) getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

}
