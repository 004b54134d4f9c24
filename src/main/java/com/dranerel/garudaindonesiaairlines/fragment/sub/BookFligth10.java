/*
 * Shows the payment confirmation screen after a flight booking: booking code, invoice number and
 * total fare come from the session, and bank and payment codes come from the fragment arguments
 * when present. One button clears the back stack and the stored booking, and the other opens
 * BookFlight12 for the same booking code. A PNR retrieval request parses passengers, classes,
 * statuses and flight segments into a status dialog, and tapping a passenger there downloads the
 * ticket PDF to Downloads and opens it. Both requests go through the queue returned by
 * ConnectionQueue.getInstance(), with this fragment as the progress callback that hides the
 * buttons while a request runs.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.PassengerAdapter;
import com.dranerel.garudaindonesiaairlines.adapter.TicketAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.PassengerModel;
import com.dranerel.garudaindonesiaairlines.model.TicketModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.view.ExpandableHeightListView;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ProgressBarCallback so the connection queue can switch this screen between its
 * loading overlay and its buttons while requests run.
 */
public class BookFligth10 extends BaseFragment implements ProgressBarCallback{
	private Button btnNext, btnBookingStatus;
	private LinearLayout layoutATMPayment;
	private TypefaceTextView textBookingCode, textInvoiceNumber, textTotalFare, textBankCode, textPaymentCode;
	private Session session;
	private Connection conn;
	private RelativeLayout layoutLoading;
	private TicketAdapter adapter;
	private List<TicketModel> ticketList;
	/**
	 * Reset to false at the start of every PNR response, and set to true only when the adults and
	 * childs arrays together yield at least one ticket.
	 */
	private boolean hasTicket = false;
	/**
	 * Holds the last ticket PDF written to disk, assigned only after the target path passes the
	 * Downloads directory check in getPdf.
	 */
	private File file = null;
	/**
	 * Used as the container whose id receives BookFlight12 in a replace transaction, so it must be
	 * a FrameLayout when the booking status button is pressed.
	 */
	private ViewGroup containerFrame;
	
	/**
	 * Removes "isPaymentSuccess" from the session as soon as the fragment is built, before any
	 * view exists; onCreateView later overwrites containerFrame with the container it receives.
	 */
	public BookFligth10(Context context, ViewGroup container){
		session = new Session(context);
		session.removeSession("isPaymentSuccess");
		conn = new Connection(context);
		containerFrame = container;
	}
	/**
	 * Leaves session, conn and containerFrame null; onCreateView creates the first two from the
	 * activity and takes the container from its own parameter.
	 */
	public BookFligth10(){
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTabIndex(1);
		// Session and connection are null here when the no-argument constructor was used, so they
		// are created from the hosting activity.
		if(session == null){
			session = new Session(getActivity());
		}
		if(conn == null){
			conn = new Connection(getActivity());
		}
		containerFrame = container;
		// ticketList is rebuilt on every view creation; the PNR response clears and refills this
		// same list.
		ticketList = new ArrayList<TicketModel>();
		adapter = new TicketAdapter(getActivity(), ticketList);
		((ContentActivity) getActivity()).getSupportActionBar().setTitle("Payment Information");
		View view = inflater.inflate(R.layout.fragment_flight_10_booking_done, container, false);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		textBookingCode = (TypefaceTextView) view.findViewById(R.id.textBookingCode);
		textInvoiceNumber = (TypefaceTextView) view.findViewById(R.id.textInvoiceNumber);
		textTotalFare = (TypefaceTextView) view.findViewById(R.id.textTotalFare);
		layoutATMPayment = (LinearLayout) view.findViewById(R.id.layoutATMPayment);
		textBankCode = (TypefaceTextView) view.findViewById(R.id.textBankCode);
		textPaymentCode = (TypefaceTextView) view.findViewById(R.id.textPaymentCode);
		textBookingCode.setText(session.getSessionString("booking_code"));
		textInvoiceNumber.setText(session.getSessionString("invoice_number"));
		String totalFare = session.getSessionString("total_fare");
		// Currency and amount are separated by whitespace; format the amount with grouping if possible
		String[] split = totalFare.split("\\s+");
		try{
			// The stored fare is expected as "currency amount"; for example "IDR 1500000" becomes
			// "IDR 1,500,000" under an English locale. A missing second token, a decimal amount or
			// a value above Integer.MAX_VALUE throws, and the catch shows the raw stored string
			// instead.
			textTotalFare.setText(split[0]+" "+NumberFormat.getInstance().format(Integer.parseInt(split[1])));
		}catch(Exception e){
			textTotalFare.setText(totalFare);
		}
		// Arguments are present only for ATM-style payments; without them the bank and payment
		// code section keeps the visibility declared in the layout.
		Bundle extras = getArguments();
		if(extras != null){
			textBankCode.setText(extras.getString("bank_code"));
			textPaymentCode.setText(extras.getString("payment_code"));
			layoutATMPayment.setVisibility(View.VISIBLE);
		}
		btnNext = (Button) view.findViewById(R.id.buttonNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Popping with a null name and POP_BACK_STACK_INCLUSIVE unwinds every entry on the
				// back stack, returning to the screen that started the booking flow, before the
				// stored booking is dropped.
				getFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				session.removeSession("booking");
				getFragmentManager().popBackStack();
			}
		});
		btnBookingStatus = (Button) view.findViewById(R.id.buttonBookingStatus);
		btnBookingStatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The booking code from the session is passed as "pnr", along with the stored
				// departure date, so BookFlight12 can look up this booking.
				BookFlight12 b12 = new BookFlight12();
                Bundle extras = new Bundle();
                extras.putString("pnr", session.getSessionString("booking_code"));
                extras.putString("departureDate", session.getSessionString("departureDate"));
                b12.setArguments(extras);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.animator.slide_in_right,
						R.animator.slide_out_left, R.animator.slide_in_left,
						R.animator.slide_out_right);

				// The four animations cover entering, leaving and their reverse on pop;
				// addToBackStack lets Back return to this confirmation screen.
				ft.replace(((FrameLayout) containerFrame).getId(), b12);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		return view;
	}
	/**
	 * Does nothing but show a connectivity dialog when offline; otherwise it queues a POST whose
	 * callback builds the booking status dialog.
	 */
	private void getPNRRetrieve(final String bookingCode) {
		if(conn.isOnline()){
			try {
				// Form-encoded body with two fields: the control number set to the booking code
				// and a fixed mobosrv value of BS.
				String content = "Pss_Mweb_Pnr_Retrieve[controlNumber]="+bookingCode+"&Pss_Mweb_Pnr_Retrieve[mobosrv]=BS";
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://pnr-proxy.example:8443/ags-proxy/1.0.0/PNRRetrieve", content);
				ce.setHeaders(CommonCons.getHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						hasTicket = false;
						// A return code of -1 is treated as a failed request, and no parsing is
						// attempted.
						if(returnCode == -1){
							new ArchDialogFragment(getActivity(), getString(R.string.something_wrong))
				        	.show(getFragmentManager(), "ArchDialog");
						}else{
							String res = new String(response);
							try{
								JSONObject data = new JSONObject(res);
								// A false "success" falls through to the failure dialog below, and
								// any missing key or malformed JSON reaches the catch, which shows
								// the same message.
								if(data.getBoolean("success")){
									ticketList.clear();
									final List<PassengerModel> passengers = new ArrayList<PassengerModel>();
									// The required arrays adults, childs, class, status and
									// flightsegmen all sit under Pss_Mweb_Pnr_Retrieve.bookstatus;
									// a missing one throws before any dialog is shown.
									JSONObject bookstatus = data.getJSONObject("Pss_Mweb_Pnr_Retrieve").getJSONObject("bookstatus");
									JSONArray adults = bookstatus.getJSONArray("adults");
									// Each passenger yields a TicketModel and a PassengerModel
									// holding the same name, PDF URL and ticket number; adults are
									// added before children, so list positions follow that order.
									for(int i = 0; i < adults.length(); i++){
										JSONObject passenger = adults.getJSONObject(i);
										TicketModel tm = new TicketModel();
										tm.setFullname(JSONHelper.getString(passenger, "full_name"));
										tm.setTicketImage(JSONHelper.getString(passenger, "ticket_image"));
										tm.setTicketNumber(JSONHelper.getString(passenger, "ticket_number"));
										tm.setTicketPdf(JSONHelper.getString(passenger, "ticket_pdf"));
										ticketList.add(tm);
										passengers.add(new PassengerModel(JSONHelper.getString(passenger, "full_name"), 
												JSONHelper.getString(passenger, "ticket_pdf"),
												JSONHelper.getString(passenger, "ticket_number")));
									}
									JSONArray childs = bookstatus.getJSONArray("childs");
									for(int i = 0; i < childs.length(); i++){
										JSONObject passenger = childs.getJSONObject(i);
										TicketModel tm = new TicketModel();
										tm.setFullname(JSONHelper.getString(passenger, "full_name"));
										tm.setTicketImage(JSONHelper.getString(passenger, "ticket_image"));
										tm.setTicketNumber(JSONHelper.getString(passenger, "ticket_number"));
										tm.setTicketPdf(JSONHelper.getString(passenger, "ticket_pdf"));
										ticketList.add(tm);
										passengers.add(new PassengerModel(JSONHelper.getString(passenger, "full_name"), 
												JSONHelper.getString(passenger, "ticket_pdf"),
												JSONHelper.getString(passenger, "ticket_number")));
									}
									if(ticketList.size() > 0){
										hasTicket = true;
									}
									// Both loops join array items with ", ", adding the separator
									// only once the string is non-empty; for example class
									// ["Y","Y","C"] becomes "Y, Y, C".
									String s = "";
									String c = "";
									JSONArray clas = bookstatus.getJSONArray("class");
									for(int i = 0; i < clas.length(); i++){
										if(c.length() > 0){
											c+= ", "+clas.getString(i);
										}else{
											c+= clas.getString(i);
										}
									}
									JSONArray state = bookstatus.getJSONArray("status");
									for(int i = 0; i < state.length(); i++){
										if(s.length() > 0){
											s+= ", "+state.getString(i);
										}else{
											s+= state.getString(i);
										}
									}
									final JSONArray flightSegmen = bookstatus.getJSONArray("flightsegmen");
									final String status = s; 
									final String subClass = c;
									// The dialog must be built on the UI thread, and it is skipped
									// when the fragment is no longer attached, because
									// getActivity() then returns null.
									if(getActivity() != null){
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												bookingStatusDialog(bookingCode, subClass, status, passengers, flightSegmen);
											}
										});
									}
									// Returning here keeps the failure dialog below for the
									// unsuccessful and error paths only.
									return;
								}
								new ArchDialogFragment(getActivity(), "Check Booking Status failed. Please try again.")
					        	.show(getFragmentManager(), "ArchDialog");
							}catch(Exception e){
								new ArchDialogFragment(getActivity(), "Check Booking Status failed. Please try again.")
					        	.show(getFragmentManager(), "ArchDialog");
							}
						}
					}
				});
				
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity")
        	.show(getFragmentManager(), "ArchDialog");
		}
	}
	/**
	 * Builds the status dialog: header texts, a passenger list whose rows download tickets, and
	 * one route row per flight segment.
	 */
	private void bookingStatusDialog(String bookingCode, String subClass, String status, final List<PassengerModel> passenger, JSONArray flightsegmen) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.display_booking_status, null);
		TypefaceTextView textBookingCode = (TypefaceTextView) view.findViewById(R.id.textBookingCode);
		TypefaceTextView textSubClass = (TypefaceTextView) view.findViewById(R.id.textSubClass);
		TypefaceTextView textStatus = (TypefaceTextView) view.findViewById(R.id.textStatus);
		textBookingCode.setText(bookingCode);
		textStatus.setText(status);
		textSubClass.setText(subClass);
		ExpandableHeightListView ehlvPassenger = (ExpandableHeightListView) view.findViewById(R.id.ehlvPassenger);
		PassengerAdapter adapter = new PassengerAdapter(getActivity(), passenger);
		ehlvPassenger.setAdapter(adapter);
		ehlvPassenger.setExpanded(true);
		ehlvPassenger.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An empty PDF URL means no ticket document exists yet, so a processing message is
				// shown instead of downloading.
				if(passenger.get(position).getTicketPdf().length() > 0){
					getPdf(passenger.get(position).getTicketPdf(), passenger.get(position).getTicketNumber());
				}else{
					new ArchDialogFragment(getActivity(), "Your ticket is on processing")
		        	.show(getFragmentManager(), "ArchDialog");
				}
			}
		});
		LinearLayout layoutRoute = (LinearLayout) view.findViewById(R.id.layoutRoute);
		// A segment with missing departure or arrival data throws inside the try, so its row keeps
		// whatever fields were set before the failure, and it is still added to the layout.
		for(int i = 0; i < flightsegmen.length(); i++){
			View childView = LayoutInflater.from(getActivity()).inflate(R.layout.item_flight_route, null);
			TypefaceTextView textFlight = (TypefaceTextView) childView.findViewById(R.id.textFlightNumber);
			TypefaceTextView textDep = (TypefaceTextView) childView.findViewById(R.id.textCityDep);
			TypefaceTextView textRet = (TypefaceTextView) childView.findViewById(R.id.textCityRet);
			TypefaceTextView textDepTime = (TypefaceTextView) childView.findViewById(R.id.textDepTime);
			TypefaceTextView textArrTime = (TypefaceTextView) childView.findViewById(R.id.textArrTime);
			TypefaceTextView textDate = (TypefaceTextView) childView.findViewById(R.id.textDate);
			try{
				JSONObject json = flightsegmen.getJSONObject(i);
				JSONObject departure = json.getJSONObject("departure");
				textFlight.setText(JSONHelper.getString(departure, "flight"));
				textDepTime.setText(JSONHelper.getString(departure, "time"));
				textDep.setText(JSONHelper.getString(departure, "city_name")+" " +JSONHelper.getString(departure, "city"));
				textDate.setText(JSONHelper.getString(departure, "date"));
				JSONObject arrival = json.getJSONObject("arrival");
				textArrTime.setText(JSONHelper.getString(arrival, "time"));
				textRet.setText(JSONHelper.getString(arrival, "city_name")+" " +JSONHelper.getString(arrival, "city"));

			}catch(Exception e){}
			layoutRoute.addView(childView);
		}
		
		
		
		// Passing a null listener to the Close button makes it only dismiss the dialog.
		new AlertDialog.Builder(getActivity()).setTitle("Booking Status").setView(view)
		.setPositiveButton("Close", null)
		.setInverseBackgroundForced(true).show();
	}
	/**
	 * Runs only when online; downloads the PDF at the given URL without extra headers, saves it as
	 * ticketNumber.pdf in the public Downloads directory, and opens it with a PDF viewer.
	 */
	private void getPdf(String url, final String ticketNumber){
		if(conn.isOnline()){
			try {
				ConnectionEntity ce = new ConnectionEntity(Connection.GET, url);
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						try {
							File downloadDir = Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DOWNLOADS);
							// For example, ticket number 1234 targets Downloads/1234.pdf; a ticket
							// number such as "../x" resolves outside the directory, and the
							// canonical path check returns before anything is written.
							File target = new File(downloadDir
											+ File.separator + ticketNumber+".pdf");
							if(!target.getCanonicalPath().startsWith(
									downloadDir.getCanonicalPath() + File.separator)){
								return;
							}
							file = target;
							// Any existing file with the same name is overwritten, and the finally
							// block closes the stream even when the write throws.
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(response);
								fos.flush();
							} finally {
								fos.close();
							}
							Uri path = Uri.fromFile(file);
							Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
							pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							pdfOpenintent.setDataAndType(path, "application/pdf");
							try {
								startActivity(pdfOpenintent);
								((ContentActivity)getActivity()).toast("Ticket has been downloaded to your device.");
							} catch (ActivityNotFoundException e) {
								new ArchDialogFragment(getActivity(), "You have no pdf reader installed on your device")
					        	.show(getFragmentManager(), "ArchDialog");
							}
						} catch (Exception e) {
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// The queue's progress callback is set to this fragment again for each request, so
				// the loading overlay tracks whichever request this screen queued last.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void startProgressBar() {
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					btnBookingStatus.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					layoutLoading.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	@Override
	public void stopProgressBar() {
		if(getActivity() !=null){
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					btnBookingStatus.setVisibility(View.VISIBLE);
					btnNext.setVisibility(View.VISIBLE);
					layoutLoading.setVisibility(View.GONE);
				}
			});
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Writes "isFirst" as false every time this screen becomes visible.
		session.createSessionBoolean("isFirst", false);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view to Google Analytics; "&cd" is the screen name field, taken here
		// from a string resource.
		final String screenName = getActivity().getResources().getString(R.string.bookflight10);
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
