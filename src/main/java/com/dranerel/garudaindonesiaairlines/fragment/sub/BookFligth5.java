/*
 * Shows the booking confirmation screen: it reads the booking JSON from the session, or from a
 * bundled default, draws one card per departing and return segment, and fills the adult and child
 * fare breakdowns with per-tax rows and totals. Fares come from a check-fare response cached in
 * the session. When none is cached, a POST is sent to the check-fare service, and its callback
 * parses the reply, caches it and posts the screen update to the main thread. A separate GET
 * fetches the terms text, which opens from a clickable span. The fields json, session, context,
 * list and listChild are shared by onCreateView, both network callbacks and addToTaxView, so
 * onCreateView must have bound the views before any callback runs. Next is enabled only after a
 * fare result with code 00 is applied, and it then advances only while the terms box is ticked.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.TaxsDetail;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references bound in onCreateView together with the state that the asynchronous
 * fare and terms callbacks write into.
 */
public class BookFligth5 extends BaseFragment {

	private RelativeLayout content;
	private RelativeLayout layoutLoading;
	private ImageView ivPlane;
	private Animation rotate;
	private LinearLayout layoutAdultFare;
	private LinearLayout layoutChildFare;
	private ViewGroup containerFrame;
	/**
	 * Set by the two-argument constructor, or taken from the host activity in onCreate when the
	 * framework used the no-argument constructor; used for inflation, assets, resources and the
	 * error dialog builder.
	 */
	private Context context;
	private TypefaceTextView term;
	private TypefaceTextView textTotalFare;
	private TypefaceTextView textBasicFare;
	private CheckBox cbTerm;
	private Button btnNext;
	private Session session;
	/**
	 * Body of the Term and Condition dialog; it is replaced only when the terms request returns
	 * successfully.
	 */
	private String termConditionText;
	/**
	 * Body of the Fare Rules dialog, taken from the fareRules field of a fare response whose code
	 * is 00.
	 */
	private String termText;
	private TypefaceTextView textClassService;
	private TypefaceTextView textBasicAdultFare;
	private TypefaceTextView textTotalAdultFare;
	private TypefaceTextView textTotalNet;
	private TypefaceTextView textBasicChildFare;
	private TypefaceTextView textTotalChildFare;
	private TypefaceTextView textAdultPax;
	private TypefaceTextView textTotalTax;
	private TypefaceTextView textTotalNetChild;
	private TypefaceTextView textChildPax;
	private TypefaceTextView textTotalTaxChild;
	/**
	 * Booking data; it stays null if parsing fails, and every later read then throws inside its
	 * surrounding try block.
	 */
	private JSONObject json;
	private TypefaceTextView textTripType;
	/**
	 * Adult tax rows from the latest fare response; cleared and refilled before each render so
	 * that rows and sums are not counted twice.
	 */
	private List<TaxsDetail> list;
	/**
	 * Child tax rows, kept the same way as the adult list.
	 */
	private List<TaxsDetail> listChild;
	private LinearLayout layoutTax;
	private LinearLayout layoutTaxChild;
	private LinearLayout layoutDeparting;
	private LinearLayout layoutReturn;

	/**
	 * Used when the framework re-creates the fragment; onCreate then fills in context, session and
	 * booking data.
	 */
	public BookFligth5() {
	}

	/**
	 * Keeps the container that the next step will replace, and loads the booking from session key
	 * booking, falling back to the bundled default JSON when the lookup returns the -1 sentinel.
	 */
	public BookFligth5(ViewGroup container, Context context) {
		containerFrame = container;
		this.context = context;
		session = new Session(context);
		String sess = session.getSessionString("booking", "-1");
		if (sess.equals("-1")) {
			sess = Assets.readFromAssets(context, "json/default_garuda.json");
		}
		try {
			// A parse failure is only logged; json stays null.
			json = new JSONObject(sess);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placeholder dialog texts, shown if a span is tapped before the network responses arrive.
		termText = "No content";
		termConditionText = "No content";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the framework re-creates the fragment, the booking is read from the session here.
		if (context == null) {
			// Runs only when context is still null, so values set by the two-argument constructor
			// are kept.
			context = getActivity();
			session = new Session(context);
			String sess = session.getSessionString("booking", "-1");
			if (sess.equals("-1")) {
				sess = Assets.readFromAssets(context, "json/default_garuda.json");
			}
			try {
				json = new JSONObject(sess);
			} catch (Exception e) {
				e.printStackTrace();
			}
			termText = "No content";
			termConditionText = "No content";
		}
	}

	/**
	 * Builds the whole screen: binds views, wires the terms links, renders every flight segment,
	 * hides the sections that have no passengers or no return leg, then fills fares from the
	 * cached check or starts a new check.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		setTabIndex(1);
		// Null when the no-argument constructor was used; the inflater's container is used instead
		// and is later cast to FrameLayout for the Next transaction.
		if (containerFrame == null) {
			containerFrame = container;
		}
		((ContentActivity) getActivity()).getSupportActionBar().setTitle("Confirm Flights");
		View view = inflater.inflate(R.layout.fragment_flight_5_confirm_flight, container, false);
		content = (RelativeLayout) view.findViewById(R.id.content);
		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		// The plane keeps spinning until a fare path clears it; the success path, the
		// transport-failure path and the non-00 code path each call clearAnimation.
		ivPlane.startAnimation(rotate);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		// Hidden at first; checkFare makes it visible while a request is pending.
		layoutLoading.setVisibility(View.GONE);
		layoutDeparting = (LinearLayout) view.findViewById(R.id.departing_flight_layout);
		layoutReturn = (LinearLayout) view.findViewById(R.id.return_flight_layout);
		layoutTax = (LinearLayout) view.findViewById(R.id.layoutTax);
		layoutTaxChild = (LinearLayout) view.findViewById(R.id.layoutTaxChild);
		textClassService = (TypefaceTextView) view.findViewById(R.id.textClassService);
		layoutAdultFare = (LinearLayout) view.findViewById(R.id.layoutAdultFare);
		layoutChildFare = (LinearLayout) view.findViewById(R.id.layoutChildFare);
		textBasicAdultFare = (TypefaceTextView) view.findViewById(R.id.textBasicAdultFare);
		// Recreated for each new view, so rows from an earlier view are not carried over.
		list = new ArrayList<TaxsDetail>();
		textTotalTax = (TypefaceTextView) view.findViewById(R.id.textTotalTax);
		textTotalNet = (TypefaceTextView) view.findViewById(R.id.textTotalNet);
		textAdultPax = (TypefaceTextView) view.findViewById(R.id.textAdultPax);
		term = (TypefaceTextView) view.findViewById(R.id.termCond);
		// The string resource is rendered as HTML, and the link spans are then attached to the
		// rendered text by character offset.
		String termCondition = context.getResources().getString(R.string.term);
		SpannableString ss = new SpannableString(Html.fromHtml(termCondition));
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Reads termConditionText at click time, so text that arrives after the view is
				// built is still shown.
				new ArchDialogFragment(getActivity(), "Term and Condition", termConditionText).show(
						getFragmentManager(), "ArchDialog");
			}
		};
		ClickableSpan clickableSpan2 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Likewise reads termText at click time, after the fare response may have replaced
				// it.
				new ArchDialogFragment(getActivity(), "Fare Rules", termText).show(getFragmentManager(), "ArchDialog");
			}
		};
		// Offsets index the rendered text, not the raw resource: characters 29 to 46 open the
		// terms dialog and 52 to the end open the fare rules. Editing R.string.term must keep
		// these positions, and a rendered string shorter than 47 characters makes setSpan throw.
		ss.setSpan(clickableSpan, 29, 47, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(clickableSpan2, 52, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		term.setText(ss);
		// Without LinkMovementMethod the ClickableSpans would receive no taps.
		term.setMovementMethod(LinkMovementMethod.getInstance());
		textTotalAdultFare = (TypefaceTextView) view.findViewById(R.id.textTotalAdultFare);
		textBasicChildFare = (TypefaceTextView) view.findViewById(R.id.textBasicChildFare);
		listChild = new ArrayList<TaxsDetail>();
		textTotalTaxChild = (TypefaceTextView) view.findViewById(R.id.textTotalTaxChild);
		textTotalNetChild = (TypefaceTextView) view.findViewById(R.id.textTotalNetChild);
		textChildPax = (TypefaceTextView) view.findViewById(R.id.textChildPax);
		textTotalChildFare = (TypefaceTextView) view.findViewById(R.id.textTotalChildFare);
		textTotalFare = (TypefaceTextView) view.findViewById(R.id.textTotalFare);
		textBasicFare = (TypefaceTextView) view.findViewById(R.id.textBasicFare);
		cbTerm = (CheckBox) view.findViewById(R.id.checkBox1);
		btnNext = (Button) view.findViewById(R.id.buttonNext);
		// Stays disabled until a fare result with code 00 has been applied.
		btnNext.setEnabled(false);
		Button btnPrev = (Button) view.findViewById(R.id.buttonPrev);
		textTripType = (TypefaceTextView) view.findViewById(R.id.textTripType);
		EditText etOrigin = (EditText) view.findViewById(R.id.et_origin);
		EditText etDest = (EditText) view.findViewById(R.id.et_dest);
		// Defaults that apply if the booking JSON lacks these fields: zero counts hide both fare
		// sections, and "o" hides the return list.
		int adultCount2 = 0;
		int childCount2 = 0;
		String trip_type = "o";
		try {
			JSONObject flight_booking = json.getJSONObject("flight_booking");
			JSONObject origin = flight_booking.getJSONObject("origin");
			JSONObject destination = flight_booking.getJSONObject("destination");

			etOrigin.setText(origin.getString("cityName"));
			etDest.setText(destination.getString("cityName"));

			adultCount2 = flight_booking.getInt("adult");
			childCount2 = flight_booking.getInt("child");
			// Only "o", in any letter case, is shown as One Way; every other value is labelled
			// Round Trip.
			trip_type = flight_booking.getString("trip_type");

			if (trip_type.equalsIgnoreCase("o")) {
				textTripType.setText("One Way");
			} else {
				textTripType.setText("Round Trip");
			}

			// Each entry of departing_flight becomes one card appended to layoutDeparting, in
			// array order.
			JSONArray departing_flight = flight_booking.getJSONArray("departing_flight");
			for (int i = 0; i < departing_flight.length(); i++) {
				// From Honeycomb on, a layout with separate origin, destination, departure and
				// arrival fields is used; older versions use the compact _v10 layout.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					View itemView = inflater.inflate(R.layout.item_indirect_fare, container, false);

					TypefaceTextView textDepRet = (TypefaceTextView) itemView.findViewById(R.id.textDepRet);
					String depRet = getActivity().getResources().getString(R.string.departing_flight);
					textDepRet.setText(depRet);

					TypefaceTextView textDepOrigin = (TypefaceTextView) itemView.findViewById(R.id.text_dep_origin);
					TypefaceTextView textDepDepTime = (TypefaceTextView) itemView
							.findViewById(R.id.text_dep_departure_time);
					TypefaceTextView textDepDest = (TypefaceTextView) itemView.findViewById(R.id.text_dep_destination);
					TypefaceTextView textDepArrTime = (TypefaceTextView) itemView
							.findViewById(R.id.text_dep_arrival_time);

					TypefaceTextView textDepartDate = (TypefaceTextView) itemView.findViewById(R.id.textDepartDate);
					TypefaceTextView textDepartServClass = (TypefaceTextView) itemView
							.findViewById(R.id.textDepartServClass);
					TypefaceTextView textDepartFlightNumber = (TypefaceTextView) itemView
							.findViewById(R.id.textDepartFlightNumber);

					JSONObject df = departing_flight.getJSONObject(i);

					textDepOrigin.setText(df.getString("origin"));
					textDepDepTime.setText(df.getString("outTime"));

					textDepDest.setText(df.getString("destination"));
					textDepArrTime.setText(df.getString("retTime"));

					// outDate must be yyyyMMdd. A ParseException ends the whole try block, so
					// later segments are not drawn, while cards already added stay.
					Calendar c = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(df.getString("outDate")));
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
					// Calendar.MONTH is zero-based and is passed to DateUtils.getMonthOfYear
					// unchanged.
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);

					textDepartDate.setText(DateUtils.getDayOfWeek(dayOfWeek) + ", " + dayOfMonth + " "
							+ DateUtils.getMonthOfYear(month) + " " + year);
					// The number is read from the key spelled flighNumber and shown with a GA
					// prefix.
					textDepartFlightNumber.setText("GA" + df.getString("flighNumber"));
					String servCls = df.getString("serviceClass");
					// "1st" maps to First, "exe" to Business, and anything else to Economy.
					// textClassService is overwritten for every segment, so the last segment
					// processed sets it; return segments come after departing ones.
					if (servCls.equalsIgnoreCase("1st")) {
						textDepartServClass.setText("First Class");
						textClassService.setText("First Class");
					} else if (servCls.equalsIgnoreCase("exe")) {
						textDepartServClass.setText("Business Class");
						textClassService.setText("Business");
					} else {
						textDepartServClass.setText("Economy Class");
						textClassService.setText("Economy");
					}
					layoutDeparting.addView(itemView);
				} else {
					// The compact layout has no separate destination or arrival fields, so each
					// pair is joined into one text.
					View itemView = inflater.inflate(R.layout.item_indirect_fare_v10, container, false);

					TypefaceTextView textDepRet = (TypefaceTextView) itemView.findViewById(R.id.textDepRet);
					String depRet = getActivity().getResources().getString(R.string.departing_flight);
					textDepRet.setText(depRet);

					TypefaceTextView textDepOrigin = (TypefaceTextView) itemView.findViewById(R.id.text_dep_origin);
					TypefaceTextView textDepDepTime = (TypefaceTextView) itemView
							.findViewById(R.id.text_dep_departure_time);
					TypefaceTextView textDepartDate = (TypefaceTextView) itemView.findViewById(R.id.textDepartDate);
					TypefaceTextView textDepartServClass = (TypefaceTextView) itemView
							.findViewById(R.id.textDepartServClass);
					TypefaceTextView textDepartFlightNumber = (TypefaceTextView) itemView
							.findViewById(R.id.textDepartFlightNumber);

					JSONObject df = departing_flight.getJSONObject(i);

					// For example, origin A and destination B show as "A - B"; the times are
					// joined the same way on the next line.
					textDepOrigin.setText(df.getString("origin") + " - " + df.getString("destination"));
					textDepDepTime.setText(df.getString("outTime") + " - " + df.getString("retTime"));

					Calendar c = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(df.getString("outDate")));
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);

					textDepartDate.setText(DateUtils.getDayOfWeek(dayOfWeek) + ", " + dayOfMonth + " "
							+ DateUtils.getMonthOfYear(month) + " " + year);
					textDepartFlightNumber.setText("GA" + df.getString("flighNumber"));
					String servCls = df.getString("serviceClass");
					if (servCls.equalsIgnoreCase("1st")) {
						textDepartServClass.setText("First Class");
						textClassService.setText("First Class");
					} else if (servCls.equalsIgnoreCase("exe")) {
						textDepartServClass.setText("Business Class");
						textClassService.setText("Business");
					} else {
						textDepartServClass.setText("Economy Class");
						textClassService.setText("Economy");
					}
					layoutDeparting.addView(itemView);
				}
			}

			// getJSONArray throws when the key is absent, so a one-way booking still needs an
			// array, which may be empty; departing cards already added remain.
			JSONArray return_flight = flight_booking.getJSONArray("return_flight");
			for (int i = 0; i < return_flight.length(); i++) {
				// Builds cards the same way as the departing loop, but with the return label and
				// appended to layoutReturn.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					View itemView = inflater.inflate(R.layout.item_indirect_fare, container, false);

					TypefaceTextView textDepRet = (TypefaceTextView) itemView.findViewById(R.id.textDepRet);
					String depRet = getActivity().getResources().getString(R.string.return_flight);
					textDepRet.setText(depRet);

					TypefaceTextView textDepOrigin = (TypefaceTextView) itemView.findViewById(R.id.text_dep_origin);
					TypefaceTextView textDepDepTime = (TypefaceTextView) itemView
							.findViewById(R.id.text_dep_departure_time);
					TypefaceTextView textDepDest = (TypefaceTextView) itemView.findViewById(R.id.text_dep_destination);
					TypefaceTextView textDepArrTime = (TypefaceTextView) itemView
							.findViewById(R.id.text_dep_arrival_time);

					TypefaceTextView textDepartDate = (TypefaceTextView) itemView.findViewById(R.id.textDepartDate);
					TypefaceTextView textDepartServClass = (TypefaceTextView) itemView
							.findViewById(R.id.textDepartServClass);
					TypefaceTextView textDepartFlightNumber = (TypefaceTextView) itemView
							.findViewById(R.id.textDepartFlightNumber);

					JSONObject df = return_flight.getJSONObject(i);

					textDepOrigin.setText(df.getString("origin"));
					textDepDepTime.setText(df.getString("outTime"));

					textDepDest.setText(df.getString("destination"));
					textDepArrTime.setText(df.getString("retTime"));

					Calendar c = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(df.getString("outDate")));
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);

					textDepartDate.setText(DateUtils.getDayOfWeek(dayOfWeek) + ", " + dayOfMonth + " "
							+ DateUtils.getMonthOfYear(month) + " " + year);
					textDepartFlightNumber.setText("GA" + df.getString("flighNumber"));
					String servCls = df.getString("serviceClass");
					if (servCls.equalsIgnoreCase("1st")) {
						textDepartServClass.setText("First Class");
						textClassService.setText("First Class");
					} else if (servCls.equalsIgnoreCase("exe")) {
						textDepartServClass.setText("Business Class");
						textClassService.setText("Business");
					} else {
						textDepartServClass.setText("Economy Class");
						textClassService.setText("Economy");
					}
					layoutReturn.addView(itemView);
				} else {
					View itemView = inflater.inflate(R.layout.item_indirect_fare_v10, container, false);

					TypefaceTextView textDepRet = (TypefaceTextView) itemView.findViewById(R.id.textDepRet);
					String depRet = getActivity().getResources().getString(R.string.return_flight);
					textDepRet.setText(depRet);

					TypefaceTextView textDepOrigin = (TypefaceTextView) itemView.findViewById(R.id.text_dep_origin);
					TypefaceTextView textDepDepTime = (TypefaceTextView) itemView
							.findViewById(R.id.text_dep_departure_time);
					TypefaceTextView textDepartDate = (TypefaceTextView) itemView.findViewById(R.id.textDepartDate);
					TypefaceTextView textDepartServClass = (TypefaceTextView) itemView
							.findViewById(R.id.textDepartServClass);
					TypefaceTextView textDepartFlightNumber = (TypefaceTextView) itemView
							.findViewById(R.id.textDepartFlightNumber);

					JSONObject df = return_flight.getJSONObject(i);

					textDepOrigin.setText(df.getString("origin") + " - " + df.getString("destination"));
					textDepDepTime.setText(df.getString("outTime") + " - " + df.getString("retTime"));

					Calendar c = DateUtils.getCalendar(new SimpleDateFormat("yyyyMMdd").parse(df.getString("outDate")));
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);

					textDepartDate.setText(DateUtils.getDayOfWeek(dayOfWeek) + ", " + dayOfMonth + " "
							+ DateUtils.getMonthOfYear(month) + " " + year);
					textDepartFlightNumber.setText("GA" + df.getString("flighNumber"));
					String servCls = df.getString("serviceClass");
					if (servCls.equalsIgnoreCase("1st")) {
						textDepartServClass.setText("First Class");
						textClassService.setText("First Class");
					} else if (servCls.equalsIgnoreCase("exe")) {
						textDepartServClass.setText("Business Class");
						textClassService.setText("Business");
					} else {
						textDepartServClass.setText("Economy Class");
						textClassService.setText("Economy");
					}
					layoutReturn.addView(itemView);
				}
			}
		} catch (Exception e) {
			// Any JSON or date error stops segment rendering; the counts and trip type keep
			// whatever values were read before the failure.
			e.printStackTrace();
		}

		// With no adults, the adult fare section is hidden; the totals code also skips its texts
		// when the count is 0.
		if (adultCount2 == 0) {
			layoutAdultFare.setVisibility(View.GONE);
		}

		if (childCount2 == 0) {
			layoutChildFare.setVisibility(View.GONE);
		}
		
		// The return list is hidden only for "o", matching the One Way label above.
		if(trip_type.equalsIgnoreCase("o")){
			layoutReturn.setVisibility(View.GONE);
		}

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the box ticked, the container is replaced by BookFligth6, which receives
				// the same container and context; otherwise a dialog asks the user to agree.
				if (cbTerm.isChecked()) {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
							R.animator.slide_in_left, R.animator.slide_out_right);
					// containerFrame must be a FrameLayout, and its id is the target of the
					// replace.
					transaction.replace(((FrameLayout) containerFrame).getId(), new BookFligth6(containerFrame,
							context));
					// Named bookStep5 so that popping the back stack returns to this screen.
					transaction.addToBackStack("bookStep5");
					transaction.commit();
				} else {
					new ArchDialogFragment(getActivity(), "Please agree to Terms & Conditions").show(
							getFragmentManager(), "ArchDialog");
				}
			}
		});

		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the top back-stack entry, returning to the step that added this one.
				getFragmentManager().popBackStack();
			}
		});

		// A cached fare check is reused instead of querying the server again
		String ses = session.getSessionString("check_fare", "");
		// The empty default means any stored response takes this branch, even one that does not
		// parse. Both network calls are then skipped, so termConditionText keeps its placeholder.
		if (ses.length() > 0) {
			String res = new String(ses);
			try {
				JSONObject flight_booking = json.getJSONObject("flight_booking");
				final int adultCount = flight_booking.getInt("adult");
				final int childCount = flight_booking.getInt("child");
				// Each tax key is looked up in this catalog asset through JSONHelper to get the
				// row label.
				String taxs = Assets.readFromAssets(context, "json/taxCatalog.json");
				JSONObject catalog = new JSONObject(taxs);
				JSONObject data = new JSONObject(res);
				// Code 00 marks success; any other code falls through to the final return with
				// Next still disabled and no request sent.
				if (data.getString("code").equalsIgnoreCase("00")) {
					// Writes the same response back under check_fare.
					session.createSessionString("check_fare", res);
					termText = data.getString("fareRules");

					final JSONObject availabilityFare = data.getJSONObject("availabilityFare");
					final String currency = availabilityFare.getString("currencyType");

					JSONObject priceAdults = availabilityFare.getJSONObject("priceAdults");
					JSONObject taxsDetail = priceAdults.getJSONObject("taxsDetail");

					// priceChilds and its taxsDetail must be present even with no children, or
					// getJSONObject throws and the cached branch is abandoned.
					JSONObject priceChilds = availabilityFare.getJSONObject("priceChilds");
					JSONObject taxsDetailChild = priceChilds.getJSONObject("taxsDetail");

					// Each non-empty key becomes one TaxsDetail holding its int value and the
					// response currency; rows follow the JSONObject's key iteration order.
					Iterator<?> keys = taxsDetail.keys();
					list.clear();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						if (key.length() > 0) {
							int value = taxsDetail.getInt(key);
							TaxsDetail td = new TaxsDetail(JSONHelper.getStringDefaultKey(catalog, key), value,
									currency);
							list.add(td);
						}
					}
					
					keys = taxsDetailChild.keys();
					listChild.clear();
					while(keys.hasNext()){
						String key = (String) keys.next();
						if(key.length() > 0){
							int value = taxsDetailChild.getInt(key);
							TaxsDetail td = new TaxsDetail(JSONHelper.getStringDefaultKey(catalog, key), value, currency);
							listChild.add(td);
						}
					}
					
					if (getActivity() != null) {
						// onCreateView runs on the main thread, so runOnUiThread executes this
						// block at once, before the view is returned.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									int basicFare = availabilityFare.getInt("basicFareAdult");
									int totalTax = 0;
									int i = 0;
									// Each row is appended with its index for striping, and its
									// value is added to the adult tax sum.
									for (TaxsDetail td : list) {
										addToTaxView(i, td, true);
										i++;
										totalTax += td.getTaxsValue();
									}

									int totalAdultFare = 0;
									// Example: basic fare 1,000,000 plus taxes 50,000 and 20,000
									// gives a net of 1,070,000; with 2 adults the adult total is
									// 2,140,000. When adultCount is 0 these texts stay unset and
									// the adult total stays 0.
									if (adultCount > 0) {
										int totalNet = basicFare + totalTax;
										totalAdultFare = adultCount * totalNet;

										textBasicAdultFare.setText(currency + " "
												+ NumberFormat.getInstance().format(basicFare));

										textTotalTax.setText(currency + " "
												+ NumberFormat.getInstance().format(totalTax));

										textTotalNet.setText(currency + " "
												+ NumberFormat.getInstance().format(totalNet));

										textAdultPax.setText(adultCount + " px");

										textTotalAdultFare.setText(currency + " "
												+ NumberFormat.getInstance().format(totalAdultFare));
									}

									// Child tax rows are added whatever the child count is; only
									// the child texts and total depend on childCount being above
									// 0.
									int basicFareChild = availabilityFare.getInt("basicFareChild");
									int totalTaxChild = 0;
									i = 0;
									for (TaxsDetail td : listChild) {
										addToTaxView(i, td, false);
										i++;
										totalTaxChild += td.getTaxsValue();
									}

									int totalChildFare = 0;
									if (childCount > 0) {
										int totalNetChild = basicFareChild + totalTaxChild;
										totalChildFare = childCount * totalNetChild;
										textBasicChildFare.setText(currency + " "
												+ NumberFormat.getInstance().format(basicFareChild));

										textTotalTaxChild.setText(currency + " "
												+ NumberFormat.getInstance().format(totalTaxChild));

										textTotalNetChild.setText(currency + " "
												+ NumberFormat.getInstance().format(totalNetChild));

										textChildPax.setText(childCount + " px");

										textTotalChildFare.setText(currency + " "
												+ NumberFormat.getInstance().format(totalChildFare));
									}

									// Example: an adult total of 2,140,000 plus a child total of
									// 1,000,000 gives 3,140,000, shown both as the total fare and
									// in the basic fare field.
									int lastTotal = totalAdultFare + totalChildFare;
									textTotalFare.setText(currency + " "
											+ NumberFormat.getInstance().format(lastTotal));
									textBasicFare.setText(currency + " "
											+ NumberFormat.getInstance().format(lastTotal));

									ivPlane.clearAnimation();
									// Hides the loading overlay once the cached fares are drawn.
									layoutLoading.setVisibility(View.GONE);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
					// Enabled only on this success branch, after the fare block above has already
					// run.
					btnNext.setEnabled(true);
					// Early return skips both network requests.
					return view;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Two independent requests go on the shared queue; the terms may arrive before or
			// after the fare.
			getBookingTerm();
			checkFare();
		}
		return view;
	}

	/**
	 * Fetches the CMS terms with a GET; the callback only rewrites termConditionText, and on a -1
	 * return code the previous text is kept.
	 */
	private void getBookingTerm() {
		try {
			ConnectionEntity ce = new ConnectionEntity(Connection.GET,
					"https://service.example:8443/garuda-info/1.0.0/CMSTermsAndConditions");
			// Request headers come from CommonCons.
			ce.setHeaders(CommonCons.getHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				@Override
				public void processResponse(int returnCode, byte[] response) {
					// -1 is treated as a failed request, as in checkFare.
					if (returnCode != -1) {
						String res = new String(response);
						try {
							JSONObject data = new JSONObject(res);
							// Strip the escaped list markup from the CMS content
							termConditionText = data.getString("Content");
							termConditionText = termConditionText.replaceAll("&lt;ol&gt;", "");
							// Example:
							// "&lt;ol&gt;&lt;li&gt;One&lt;/li&gt;&lt;li&gt;Two&lt;/li&gt;&lt;/ol&gt;"
							// becomes a line break, One, a line break, Two.
							termConditionText = termConditionText.replaceAll("&lt;li&gt;", "\n");
							termConditionText = termConditionText.replaceAll("&lt;/ol&gt;", "");
							termConditionText = termConditionText.replaceAll("&lt;/li&gt;", "");
							// Must run last, because every entity pattern above contains a
							// semicolon and would stop matching if semicolons were removed first;
							// it also drops any semicolon in the content itself.
							termConditionText = termConditionText.replaceAll(";", "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Both requests go through the same ConnectionQueue singleton.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.addConnection(ce);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the booked legs to the check-fare service. On code 00 the callback caches the
	 * response, stores the fare rules, rebuilds both tax lists and renders totals on the main
	 * thread; on any other outcome it hides the content and shows a dialog.
	 */
	private void checkFare() {
		try {
			if (getActivity() != null) {
				// Shows the loading overlay while the request is pending.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						layoutLoading.setVisibility(View.VISIBLE);
					}
				});
			}

			JSONObject flight_booking = json.getJSONObject("flight_booking");
			// The booking must hold check_fare with both dep and ret objects, even for one way; a
			// missing one throws into the outer catch, which hides the content and shows the
			// generic error.
			JSONObject checkFare = flight_booking.getJSONObject("check_fare");
			JSONObject dep = checkFare.getJSONObject("dep");
			JSONObject ret = checkFare.getJSONObject("ret");

			JSONArray data = new JSONArray();
			data.put(dep);

			// Only "r" adds the return leg, whereas onCreateView labels every value except "o" as
			// Round Trip; any other value sends a single leg.
			if (flight_booking.getString("trip_type").equalsIgnoreCase("r")) {
				data.put(ret);
			}

			final int adultCount = flight_booking.getInt("adult");
			final int childCount = flight_booking.getInt("child");
			// The counts are put into dep after it was added to the array. The array holds the
			// same object, so the request body includes them, and the in-memory booking json is
			// changed too. Only dep carries them.
			dep.put("adultPax", adultCount);
			dep.put("childPax", childCount);
			Logger.log("CheckFare=>" + data.toString());

			// The POST body is the JSON array of legs, serialized.
			ConnectionEntity ce = new ConnectionEntity("POST",
					"https://service.example:8443/ags-proxy/1.0.0/CheckFare", data.toString());
			ce.setHeaders(CommonCons.getJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				@Override
				public void processResponse(int returnCode, final byte[] response) {
					// On a -1 return code the response bytes are shown as the dialog text and the
					// content is hidden.
					if (returnCode == -1) {
						// The callback can arrive after the fragment has left its activity, so
						// every UI update first checks getActivity.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									content.setVisibility(View.GONE);
									ivPlane.clearAnimation();
									layoutLoading.setVisibility(View.GONE);
									new ArchDialogFragment(getActivity(), new String(response)).show(
											getFragmentManager(), "ArchDialog");
								}
							});
						}
					} else {
						String res = new String(response);
						try {
							String taxs = Assets.readFromAssets(context, "json/taxCatalog.json");
							JSONObject catalog = new JSONObject(taxs);
							Logger.log("bookflight5=>" + res);
							final JSONObject data = new JSONObject(res);
							// Caching the successful response makes the next onCreateView take the
							// cached branch instead of asking the server again.
							if (data.getString("code").equalsIgnoreCase("00")) {
								session.createSessionString("check_fare", res);
								termText = data.getString("fareRules");

								final JSONObject availabilityFare = data.getJSONObject("availabilityFare");
								final String currency = availabilityFare.getString("currencyType");
								JSONObject priceAdults = availabilityFare.getJSONObject("priceAdults");
								JSONObject taxsDetail = priceAdults.getJSONObject("taxsDetail");
								
								JSONObject priceChilds = availabilityFare.getJSONObject("priceChilds");
								JSONObject taxsDetailChild = priceChilds.getJSONObject("taxsDetail");

								Iterator<?> keys = taxsDetail.keys();
								list.clear();
								while (keys.hasNext()) {
									String key = (String) keys.next();
									if (key.length() > 0) {
										int value = taxsDetail.getInt(key);
										TaxsDetail td = new TaxsDetail(JSONHelper.getStringDefaultKey(catalog, key),
												value, currency);
										list.add(td);
									}
								}
								
								keys = taxsDetailChild.keys();
								listChild.clear();
								while(keys.hasNext()){
									String key = (String) keys.next();
									if(key.length() > 0){
										int value = taxsDetailChild.getInt(key);
										TaxsDetail td = new TaxsDetail(JSONHelper.getStringDefaultKey(catalog, key), value, currency);
										listChild.add(td);
									}
								}
								
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Enabled before the totals are computed, so it stays
											// enabled even if the fare reads below throw.
											btnNext.setEnabled(true);

											try {
												int basicFare = availabilityFare.getInt("basicFareAdult");

												int totalTax = 0;
												int i = 0;
												for (TaxsDetail taxDetail : list) {
													addToTaxView(i, taxDetail, true);
													i++;

													totalTax += taxDetail.getTaxsValue();
												}
												int totalAdultFare = 0;
												if (adultCount > 0) {
													int totalNet = basicFare + totalTax;
													totalAdultFare = adultCount * totalNet;
													textBasicAdultFare.setText(currency + " "
															+ NumberFormat.getInstance().format(basicFare));

													textTotalTax.setText(currency + " "
															+ NumberFormat.getInstance().format(totalTax));

													textTotalNet.setText(currency + " "
															+ NumberFormat.getInstance().format(totalNet));

													textAdultPax.setText(adultCount + " px");

													textTotalAdultFare.setText(currency + " "
															+ NumberFormat.getInstance().format(totalAdultFare));

													// Warn when the checked fare differs from the fare shown earlier
													int dep_net_fare = session.getSessionInt("dep_net_fare", 0);
													int ret_net_fare = session.getSessionInt("ret_net_fare", 0);
													// Example: dep_net_fare 800,000 plus ret_net_fare
													// 700,000 gives 1,500,000; against a per-adult net
													// of 1,520,000 the price warning is shown. If both
													// keys are unset the sum is 0 and no warning
													// appears. The check runs only when there are
													// adults, and it compares the per-adult net, not the
													// total multiplied by adultCount.
													int totalBefore = dep_net_fare + ret_net_fare;

													if (totalBefore > 0 && totalNet != totalBefore) {
														new ArchDialogFragment(
																getActivity(),
																"Price may change without any notification. Please complete the booking as soon as possible and make sure you have a good internet connection.")
																.show(getFragmentManager(), "ArchDialog");
													}
												}

												// Child fares follow the same steps as the adult
												// ones, without the price-change check.
												int basicFareChild = availabilityFare.getInt("basicFareChild");
												int totalTaxChild = 0;
												i = 0;
												for (TaxsDetail taxDetail : listChild) {
													addToTaxView(i, taxDetail, false);
													i++;
													totalTaxChild += taxDetail.getTaxsValue();
												}
												int totalChildFare = 0;
												if (childCount > 0) {
													int totalNetChild = basicFareChild + totalTaxChild;
													totalChildFare = childCount * totalNetChild;
													textBasicChildFare.setText(currency + " "
															+ NumberFormat.getInstance().format((basicFareChild)));

													textTotalTaxChild.setText(currency + " "
															+ NumberFormat.getInstance().format(totalTaxChild));

													textTotalNetChild.setText(currency + " "
															+ NumberFormat.getInstance().format(totalNetChild));

													textChildPax.setText(childCount + " px");

													textTotalChildFare.setText(currency + " "
															+ NumberFormat.getInstance().format(totalChildFare));
												}

												// Sum of the adult and child totals, shown in both
												// total fields as on the cached path.
												int lastTotal = totalAdultFare + totalChildFare;

												textTotalFare.setText(currency + " "
														+ NumberFormat.getInstance().format(lastTotal));

												textBasicFare.setText(currency + " "
														+ NumberFormat.getInstance().format(lastTotal));

												ivPlane.clearAnimation();

												layoutLoading.setVisibility(View.GONE);
											} catch (JSONException e) {
												e.printStackTrace();
												// A fare field missing from availabilityFare hides
												// the content and shows the generic error.
												if (getActivity() != null) {
													getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															content.setVisibility(View.GONE);
															layoutLoading.setVisibility(View.GONE);
															new ArchDialogFragment(getActivity(),
																	getString(R.string.something_wrong)).show(
																	getFragmentManager(), "ArchDialog");
														}
													});
												}
											}
										}
									});
								}
							} else {
								// A reply whose code is not 00 hides the content and explains why
								// in an alert.
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											content.setVisibility(View.GONE);
											ivPlane.clearAnimation();
											layoutLoading.setVisibility(View.GONE);
											String description = JSONHelper.getString(data, "description");
											// An empty description falls back to the generic
											// something_wrong text.
											if (description.length() == 0) {
												description = getString(R.string.something_wrong);
											}
											// Built with the stored context rather than
											// getActivity.
											android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
													context);
											alertDialogBuilder.setTitle("Information");
											alertDialogBuilder.setMessage(description);
											alertDialogBuilder.setPositiveButton("OK",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															// POP_BACK_STACK_INCLUSIVE removes the entry named
															// chooseFlightDate and every entry above it, so OK
															// returns the user to the screen that was showing
															// before that entry was added.
															getFragmentManager().popBackStack(
																	"chooseFlightDate", FragmentManager.POP_BACK_STACK_INCLUSIVE);
														}
													});
											AlertDialog alertDialog = alertDialogBuilder.create();
											alertDialog.show();
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Parse errors in the response, or an unreadable tax catalog, end here
							// with the generic error.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										content.setVisibility(View.GONE);
										layoutLoading.setVisibility(View.GONE);
										new ArchDialogFragment(getActivity(), getString(R.string.something_wrong))
												.show(getFragmentManager(), "ArchDialog");
									}
								});
							}
						}
					}
				}
			});
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(null);
			cq.addConnection(ce);
		} catch (Exception e) {
			e.printStackTrace();
			// Failures while building the request, such as missing booking fields, are reported
			// the same way.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						content.setVisibility(View.GONE);
						layoutLoading.setVisibility(View.GONE);
						new ArchDialogFragment(getActivity(), getString(R.string.something_wrong)).show(
								getFragmentManager(), "ArchDialog");
					}
				});
			}
		}
	}

	/**
	 * Renders one tax row and appends it to the adult or child tax list; the position only selects
	 * the stripe colour.
	 */
	private void addToTaxView(int position, TaxsDetail td, boolean isAdult) {
		// Inflated without a parent; the row is attached by the addView call at the end.
		View view = LayoutInflater.from(context).inflate(R.layout.item_tax, null, false);
		TypefaceTextView textTax = (TypefaceTextView) view.findViewById(R.id.textTax);
		TypefaceTextView textTaxValue = (TypefaceTextView) view.findViewById(R.id.textTaxValue);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.layoutItemTax);

		textTax.setText(td.getTaxsCode());
		// Example: currency IDR and value 50000 show as "IDR 50,000" in a locale that groups
		// digits with commas.
		textTaxValue.setText(td.getCurrency() + " " + NumberFormat.getInstance().format(td.getTaxsValue()));

		// Alternate row colours
		if (position % 2 == 0) {
			// The index restarts at 0 for each list, so the first adult row and the first child
			// row are both white.
			ll.setBackgroundColor(context.getResources().getColor(R.color.white));
		} else {
			ll.setBackgroundColor(context.getResources().getColor(R.color.blue_sky));
		}
		
		// isAdult chooses between the adult and child tax layouts.
		if(isAdult){
			layoutTax.addView(view);
		}else{
			layoutTaxChild.addView(view);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Writes isFirst as false in the session each time this screen resumes.
		session.createSessionBoolean("isFirst", false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends a Google Analytics screen view named by the bookflight5 string each time the
		// fragment starts.
		String screenName = getActivity().getResources().getString(R.string.bookflight5);
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity) getActivity());
		easyTracker.set(Fields.SCREEN_NAME, screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
