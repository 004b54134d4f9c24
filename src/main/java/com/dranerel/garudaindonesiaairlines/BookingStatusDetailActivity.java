/*
 * Shows the status of one booking, identified by the PNR and mode code passed in the launching
 * intent's extras. When the code is 0 it posts a ticket-retrieve request and lists adult and child
 * passengers; tapping one with a PDF link downloads the ticket into the app's own Downloads folder
 * and opens a viewer. Any other code posts a PNR-retrieve request that fills in participants,
 * class and status instead. Both requests go through the shared ConnectionQueue with this activity
 * as its progress callback, which toggles the loading overlay. The response callbacks read the
 * passengers, then post the refill of the lists the adapters already hold, with the view updates,
 * through runOnUiThread.
 */
package com.dranerel.garudaindonesiaairlines;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.adapter.BookingStatusPassengerAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.PassengerModel;
import com.dranerel.garudaindonesiaairlines.model.TicketModel;

import id.co.asyst.mobile.android.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * Implements ProgressBarCallback so the connection queue can show and hide the loading overlay
 * while any request made here is in flight.
 */
public class BookingStatusDetailActivity extends ActionBarActivity implements ProgressBarCallback
{

	private TypefaceTextView textTripType;
	private TypefaceTextView textGuest;
	private TypefaceTextView textClass;
	private TypefaceTextView textStatus;
	private TypefaceTextView textBookingCode;
	private LinearLayout layoutDeparting;
	private LinearLayout layoutReturn;
	private ExpandableHeightListView ehlvPassenger;
	private ExpandableHeightListView ehlvPassengerChild;
	private ImageView ivPlane;
	private RelativeLayout layoutLoading;
	private Animation rotate;
	private BookingStatusPassengerAdapter adapter;
	private BookingStatusPassengerAdapter adapterChild;
	private LinearLayout adultLayout;
	private LinearLayout childLayout;
	private LinearLayout headerAdult;
	private LinearLayout headerChild;
	private LinearLayout layoutClass;
	private LinearLayout layoutStatus;
	
	/**
	 * Used here only for its isOnline check before each request is queued.
	 */
	private Connection conn;
	private List<TicketModel> ticketList;
	/**
	 * Both passenger lists are the same instances handed to the adapters in onCreate, so a
	 * response handler must clear and add in place and then call notifyDataSetChanged; reassigning
	 * these fields would detach them from what is shown.
	 */
	private List<PassengerModel> passenger;
	private List<PassengerModel> passengerChild;
	/**
	 * Reset to false at the start of every response handler; only the PNR path sets it true, and
	 * only when ticketList is not empty.
	 */
	private boolean hasTicket = false;
	/**
	 * Holds the last PDF file written by getPdf.
	 */
	private File file = null;
	/**
	 * Starts at -1 and is replaced by the "code" extra; 0 selects the ticket view, any other value
	 * selects the PNR view.
	 */
	private int code = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Booking Status");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		conn = new Connection(getApplicationContext());
		ticketList = new ArrayList<TicketModel>();
		passenger = new ArrayList<PassengerModel>();
		passengerChild = new ArrayList<PassengerModel>();
		setContentView(R.layout.fragment_flight_12_booking_status);
		ivPlane = (ImageView) findViewById(R.id.iv_plane);
		// The plane icon starts spinning at once; whether it is seen depends on layoutLoading,
		// which the progress callbacks show and hide.
		rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
		ivPlane.startAnimation(rotate);
		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		layoutDeparting = (LinearLayout) findViewById(R.id.departing_flight_layout);
		layoutReturn = (LinearLayout) findViewById(R.id.return_flight_layout);
		// The return section stays hidden in both modes; every flight segment row is added to
		// layoutDeparting.
		layoutReturn.setVisibility(View.GONE);
		textTripType = (TypefaceTextView) findViewById(R.id.textTripType);
		textTripType.setText("Flight Route");
		adultLayout = (LinearLayout)findViewById(R.id.layout_adult_detail);
		childLayout = (LinearLayout)findViewById(R.id.layout_child_detail);
		headerAdult = (LinearLayout)findViewById(R.id.headerAdult);
		headerChild = (LinearLayout)findViewById(R.id.headerChild);
		layoutClass = (LinearLayout)findViewById(R.id.layoutClass);
		layoutStatus = (LinearLayout)findViewById(R.id.layoutStatus);
		textGuest = (TypefaceTextView)findViewById(R.id.textGuestCount);
		textBookingCode = (TypefaceTextView)findViewById(R.id.textBookingCode);
		textClass = (TypefaceTextView)findViewById(R.id.textClass);
		textStatus = (TypefaceTextView)findViewById(R.id.textStatus);
		ehlvPassenger = (ExpandableHeightListView)findViewById(R.id.ehlvPassenger);
		// Each adapter wraps the live list field, which is what lets the response handlers refresh
		// the lists by mutating them.
		adapter = new BookingStatusPassengerAdapter(this.getApplicationContext(), passenger);
		ehlvPassenger.setAdapter(adapter);
		ehlvPassenger.setExpanded(true);
		ehlvPassengerChild = (ExpandableHeightListView)findViewById(R.id.ehlvPassengerChild);
		adapterChild = new BookingStatusPassengerAdapter(this.getApplicationContext(), passengerChild);
		ehlvPassengerChild.setAdapter(adapterChild);
		ehlvPassengerChild.setExpanded(true);
		Button done = (Button)findViewById(R.id.buttonNext);
		// The next button from the shared layout has no use on this screen.
		done.setVisibility(View.GONE);
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			String pnr = extras.getString("pnr");
			// Bundle.getInt returns 0 when the key is absent, so a launch without "code" falls
			// into the ticket branch below.
			code = extras.getInt("code");
			textBookingCode.setText(pnr);
			// The ticket response carries no class or status, so those rows are hidden in this
			// mode and only this mode gets click listeners.
			if(code == 0)
			{
				layoutClass.setVisibility(View.GONE);
				layoutStatus.setVisibility(View.GONE);
				ehlvPassenger.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> arg0,	View arg1, int arg2, long arg3) 
					{
						Logger.log("onItemClick");
						// An empty ticketPdf means the ticket is not issued yet, so a dialog is
						// shown instead of a download; arg2 is the row position in the adult list.
						if(passenger.get(arg2).getTicketPdf().length() > 0)
						{
							getPdf(passenger.get(arg2).getTicketPdf(), passenger.get(arg2).getTicketNumber());
						}
						else
						{
							popUp("Your ticket is on processing");
						}
						
					}
				});
				ehlvPassengerChild.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> arg0,	View arg1, int arg2, long arg3) 
					{
						// Same rule as the adult list, indexed into passengerChild.
						if(passengerChild.get(arg2).getTicketPdf().length() > 0)
						{
							getPdf(passengerChild.get(arg2).getTicketPdf(), passengerChild.get(arg2).getTicketNumber());
						}
						else
						{
							popUp("Your ticket is on processing");
						}
					}
				});
				// The departure date extra goes into the request body exactly as received.
				String departureDate = extras.getString("departureDate");
				retrieveTicket(pnr, departureDate);
			}
			else
			{
				// In PNR mode the adult and child headers are hidden, and the rows get no click
				// listener, so there is no PDF download.
				headerAdult.setVisibility(View.GONE);
				headerChild.setVisibility(View.GONE);
				getPNRRetrieve(pnr);
			}
		}
		else
		{
			// Without extras there is no booking code to look up, so the screen closes at once.
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			// The up arrow simply finishes this activity, returning to whatever screen launched
			// it.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Dialogs are posted to the UI thread because it is called from connection callbacks; any
	 * exception while building or showing the dialog is swallowed, so a failure shows nothing.
	 */
	public void popUp(final String message)
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookingStatusDetailActivity.this);
					alertDialogBuilder.setTitle("Information");
					alertDialogBuilder
						.setMessage(message)
						.setPositiveButton("OK",null);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				catch(Exception e){}
			}
		});
	}
	
	/**
	 * Queues a form-encoded POST with the booking code and departure date; the callback parses
	 * Pss_Ticket_Retrieve into passengers and flight rows or shows an error dialog.
	 */
	private void retrieveTicket(final String bookingCode, String depDate)
	{
		if(conn.isOnline())
		{
			try
			{
				String content =  "Pss_Ticket_Retrieve[controlNumber]=" + bookingCode + "&" + 
						"Pss_Ticket_Retrieve[departureDate]=" + depDate;
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,"https://api.example:8443/ags-proxy/1.0.0/RetrieveTicket",content);
				ce.setHeaders(CommonCons.getHeader());
				ce.setCallback(new ConnectionQueueCallback()
				{
					@Override
					public void processResponse(int returnCode, byte[] response) 
					{
						hasTicket = false;
						// A returnCode of -1 marks a failed request; the response bytes are then
						// shown as the dialog text.
						if(returnCode!=-1)
						{
							// Decoded with the platform default charset.
							String res = new String(response);
							try
							{
								JSONObject data = new JSONObject(res);
								JSONObject Pss_Ticket_Retrieve = data.getJSONObject("Pss_Ticket_Retrieve");
								// A missing "success" key means the server sent a message in
								// "msg"; a present but false flag gets a fixed retry text instead.
								if(Pss_Ticket_Retrieve.has("success"))
								{
									if(Pss_Ticket_Retrieve.getBoolean("success"))
									{
										// The shown lists are cleared and refilled on the UI
										// thread only; the passengers are read into new lists
										// here and added in the last runnable.
										final List<PassengerModel> newPassenger = new ArrayList<PassengerModel>();
										final List<PassengerModel> newPassengerChild = new ArrayList<PassengerModel>();
										runOnUiThread(new Runnable() 
										{
											@Override
											public void run() 
											{
												passenger.clear();
												passengerChild.clear();
												adapter.notifyDataSetChanged();
												adapterChild.notifyDataSetChanged();
											}
										});
										// Both "adt" and "chd" arrays must exist; if either is
										// missing, getJSONArray throws into the outer catch, which
										// shows the generic failure and leaves the lists empty.
										JSONObject px = Pss_Ticket_Retrieve.getJSONObject("passenger");
										JSONArray adults = px.getJSONArray("adt");
										for(int i=0; i<adults.length(); i++)
										{
											JSONObject p = adults.getJSONObject(i);
											newPassenger.add(new PassengerModel(JSONHelper.getString(p, "fullname"), JSONHelper.getString(p, "ticketPdf"), JSONHelper.getString(p, "ticketNumber")));
										}
										JSONArray childs = px.getJSONArray("chd");
										for(int i=0; i<childs.length(); i++)
										{
											JSONObject p = childs.getJSONObject(i);
											newPassengerChild.add(new PassengerModel(JSONHelper.getString(p, "fullname"), JSONHelper.getString(p, "ticketPdf"), JSONHelper.getString(p, "ticketNumber")));
										}
										// Integer addition runs before the string concatenation
										// here, so 2 adults and 1 child give "3 Guests", not "21
										// Guests".
										final String passCount = adults.length() + childs.length() + " Guests";
										// Both "departure" and "return" arrays are required; they
										// are captured as finals for the UI runnable.
										final JSONArray departure = Pss_Ticket_Retrieve.getJSONArray("departure");
										final JSONArray returnFlight = Pss_Ticket_Retrieve.getJSONArray("return");
										runOnUiThread(new Runnable() 
										{
											@Override
											public void run() 
											{
												// One inflated row per departure segment is
												// appended; nothing is removed first, so a second
												// successful response would add rows beside the old
												// ones.
												for(int i=0; i<departure.length(); i++)
												{
													View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_indirect_fare, null, false);
													TypefaceTextView textDepRet = (TypefaceTextView) itemView.findViewById(R.id.textDepRet);
													String depRet = getResources().getString(R.string.departing_flight);
													textDepRet.setText(depRet);
													// The per-row "departing" label is set but hidden,
													// so rows show no direction label.
													textDepRet.setVisibility(View.GONE);
													TypefaceTextView textDepOrigin = (TypefaceTextView)itemView.findViewById(R.id.text_dep_origin);
													TypefaceTextView textDepDepTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_departure_time);
													TypefaceTextView textDepDest = (TypefaceTextView)itemView.findViewById(R.id.text_dep_destination);
													TypefaceTextView textDepArrTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_arrival_time);
													TypefaceTextView textDepartDate = (TypefaceTextView)itemView.findViewById(R.id.textDepartDate);
													TypefaceTextView textDepartServClass = (TypefaceTextView)itemView.findViewById(R.id.textDepartServClass);
													// Service class is hidden because this response
													// supplies none.
													textDepartServClass.setVisibility(View.GONE);
													TypefaceTextView textDepartFlightNumber = (TypefaceTextView)itemView.findViewById(R.id.textDepartFlightNumber);
													// A parse error in a segment is swallowed, so the
													// row is still added with whatever fields were set
													// before the error.
													try
													{
														JSONObject json = departure.getJSONObject(i);
														textDepartFlightNumber.setText(JSONHelper.getString(json, "flightNumber"));
														String departureDate = JSONHelper.getString(json, "departureDate");
														// Departure text such as "yyyy-MM-dd HH:mm" is
														// parsed once, then shown as a "dd-MMM-yyyy" date
														// and a separate "HH:mm" time.
														SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
														Date depDate = sdf.parse(departureDate);
														SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy");
														String departDate = sdf1.format(depDate);
														SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
														String departTime = sdf2.format(depDate);
														textDepDepTime.setText(departTime);
														textDepOrigin.setText(JSONHelper.getString(json, "origin"));
														textDepartDate.setText(departDate);
														// Only the arrival time is shown; the arrival date
														// is parsed but not displayed.
														String arrivalDate = JSONHelper.getString(json, "arrivalDate");
														SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
														Date arrDate = sdf3.parse(arrivalDate);
														SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");
														String arriveTime = sdf4.format(arrDate);
														textDepArrTime.setText(arriveTime);
														textDepDest.setText(JSONHelper.getString(json, "dest"));
													}
													catch(Exception e){}
													layoutDeparting.addView(itemView);
												}
												// Return segments reuse the same row layout, are
												// also labelled as departing but hidden, and are
												// appended under the departures in layoutDeparting.
												for(int i=0; i<returnFlight.length(); i++)
												{
													View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_indirect_fare, null, false);
													TypefaceTextView textDepRet = (TypefaceTextView) itemView.findViewById(R.id.textDepRet);
													String depRet = getResources().getString(R.string.departing_flight);
													textDepRet.setText(depRet);
													textDepRet.setVisibility(View.GONE);
													TypefaceTextView textDepOrigin = (TypefaceTextView)itemView.findViewById(R.id.text_dep_origin);
													TypefaceTextView textDepDepTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_departure_time);
													TypefaceTextView textDepDest = (TypefaceTextView)itemView.findViewById(R.id.text_dep_destination);
													TypefaceTextView textDepArrTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_arrival_time);
													TypefaceTextView textDepartDate = (TypefaceTextView)itemView.findViewById(R.id.textDepartDate);
													TypefaceTextView textDepartServClass = (TypefaceTextView)itemView.findViewById(R.id.textDepartServClass);
													textDepartServClass.setVisibility(View.GONE);
													TypefaceTextView textDepartFlightNumber = (TypefaceTextView)itemView.findViewById(R.id.textDepartFlightNumber);
													try
													{
														JSONObject json = returnFlight.getJSONObject(i);
														textDepartFlightNumber.setText(JSONHelper.getString(json, "flightNumber"));
														String departureDate = JSONHelper.getString(json, "departureDate");
														SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
														Date depDate = sdf.parse(departureDate);
														SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy");
														String departDate = sdf1.format(depDate);
														SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
														String departTime = sdf2.format(depDate);
														textDepDepTime.setText(departTime);
														textDepOrigin.setText(JSONHelper.getString(json, "origin"));
														textDepartDate.setText(departDate);
														String arrivalDate = JSONHelper.getString(json, "arrivalDate");
														SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
														Date arrDate = sdf3.parse(arrivalDate);
														SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");
														String arriveTime = sdf4.format(arrDate);
														textDepArrTime.setText(arriveTime);
														textDepDest.setText(JSONHelper.getString(json, "dest"));
													}
													catch(Exception e){}
													layoutDeparting.addView(itemView);
												}
												// The guest count, passengers and adapter refresh run
												// after the rows, within the same UI runnable.
												textGuest.setText(passCount);
												passenger.addAll(newPassenger);
												passengerChild.addAll(newPassengerChild);
												adapter.notifyDataSetChanged();
												adapterChild.notifyDataSetChanged();
												// A section is hidden when its list is empty, such
												// as a booking with no children; nothing here makes
												// it visible again.
												if(passenger.size() == 0)
												{
													adultLayout.setVisibility(View.GONE);
												}
												if(passengerChild.size() == 0)
												{
													childLayout.setVisibility(View.GONE);
												}
											}
										});
									}
									else
									{
										// The response answered but reported failure.
										popUp("Retrieve ticket failed. Please try again.");
									}
								}
								else
								{
									popUp(JSONHelper.getString(Pss_Ticket_Retrieve, "msg"));
								}
							}
							catch(Exception e)
							{
								// Any JSON error or missing field ends up here with one generic
								// message.
								popUp("Check Booking Status failed. Please try again.");
							}
						}
						else
						{
							popUp(new String(response));
						}
					}
				});
				// The queue is a shared singleton; setting this activity as its progress callback
				// ties the loading overlay to the request added next.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Offline is detected before anything is queued, so no request or progress overlay
			// happens.
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	/**
	 * Downloads the ticket at url and stores it as ticketNumber plus ".pdf" in the app's own
	 * Downloads directory, then asks the system to open it through the app's FileProvider; when
	 * offline it returns without any message.
	 */
	private void getPdf(String url, final String ticketNumber)
	{
		if(conn.isOnline())
		{
			try
			{
				ConnectionEntity ce = new ConnectionEntity(Connection.GET,url);
				ce.setCallback(new ConnectionQueueCallback()
				{
					@Override
					public void processResponse(int returnCode, byte[] response) 
					{
						// The callback does not check returnCode; whatever bytes arrive are
						// written as the PDF.
						try
						{
							File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
							File target = new File(downloadDir, ticketNumber + ".pdf");
							// Canonical paths resolve any "..", so a ticket number that would
							// place the file outside the Downloads directory makes the handler
							// return without writing; a plain name like "123" resolves to
							// Downloads/123.pdf and passes.
							if(!target.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator))
							{
								return;
							}
							// The field is set only after the path check passes.
							file = target;
							// An existing file with the same ticket number is overwritten.
							FileOutputStream fos=new FileOutputStream(file);
							try
							{
								fos.write(response);
								fos.flush();
							}
							finally
							{
								fos.close();
							}
							Uri path = FileProvider.getUriForFile(BookingStatusDetailActivity.this, getPackageName() + ".fileprovider", file);
							Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
							pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							pdfOpenintent.setDataAndType(path,"application/pdf");
							try
							{
								// The toast appears only when a viewer was started; if no app
								// handles application/pdf, the file is still saved and a dialog
								// says so.
								startActivity(pdfOpenintent);
								toast("Ticket has been downloaded to your device.");
							}
							catch(ActivityNotFoundException activityNotFoundException)
							{
								popUp("You have no pdf reader installed on your device");
							}
						}
						catch(Exception e){}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Like popUp, posts to the UI thread because it is called from connection callbacks.
	 */
	public void toast(final String message)
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Queues a POST with the booking code and a fixed mobosrv value of BS; the callback reads
	 * bookstatus into participants, status, class and flight segments.
	 */
	private void getPNRRetrieve(final String bookingCode)
	{
		if(conn.isOnline())
		{
			try
			{
				String content =  "Pss_Mweb_Pnr_Retrieve[controlNumber]=" + bookingCode + "&" + 
						"Pss_Mweb_Pnr_Retrieve[mobosrv]=BS";
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,"https://api.example:8443/ags-proxy/1.0.0/PNRRetrieve",content);
				ce.setHeaders(CommonCons.getHeader());
				ce.setCallback(new ConnectionQueueCallback()
				{
					@Override
					public void processResponse(int returnCode, byte[] response) 
					{
						hasTicket = false;
						if(returnCode!=-1)
						{
							String res = new String(response);
							try
							{
								JSONObject data = new JSONObject(res);
								// Here "success" sits at the top level of the response, unlike the
								// ticket path, where it is inside Pss_Ticket_Retrieve.
								if(data.getBoolean("success"))
								{
									final List<PassengerModel> newPassenger = new ArrayList<PassengerModel>();
									runOnUiThread(new Runnable() 
									{
										@Override
										public void run() 
										{
											passenger.clear();
											passengerChild.clear();
											adapter.notifyDataSetChanged();
											adapterChild.notifyDataSetChanged();
										}
									});
									JSONObject Pss_Mweb_Pnr_Retrieve = data.getJSONObject("Pss_Mweb_Pnr_Retrieve");
									JSONObject bookstatus = Pss_Mweb_Pnr_Retrieve.getJSONObject("bookstatus");
									JSONArray participant = bookstatus.getJSONArray("participant");
									for(int i=0; i<participant.length(); i++)
									{
										// Participants are plain strings with newlines stripped
										// and no PDF or ticket number, and all go into the adult
										// list, so the child section is hidden later.
										newPassenger.add(new PassengerModel(participant.getString(i).replaceAll("\n", ""), "", ""));
									}
									// Counts participant strings only, so the guest total includes
									// children only if the server lists them there.
									final String passCount = participant.length() + " Guests";
									if(ticketList.size() > 0)
									{
										hasTicket = true;
									}
									// The status entries are joined with ", ": ["A","B"] gives "A,
									// B", one entry gives just that entry, and an empty array
									// leaves the status text empty.
									String status = "";
									JSONArray state = bookstatus.getJSONArray("status");
									for(int i=0; i<state.length(); i++)
									{
										if(status.length() > 0)
										{
											status = status + ", " + state.getString(i);
										}
										else
										{
											status = status + state.getString(i);
										}
									}
									// Class entries are joined the same way as status.
									String subClass = "";
									JSONArray clas = bookstatus.getJSONArray("class");
									for(int i=0; i<clas.length(); i++)
									{
										if(subClass.length() > 0)
										{
											subClass = subClass + ", " + clas.getString(i);
										}
										else
										{
											subClass = subClass + clas.getString(i);
										}
									}
									// Each segment holds a departure object (flight, time, city,
									// date) and an arrival object (time, city); these strings are
									// shown unchanged, without the date reformatting of the ticket
									// path.
									final JSONArray flightSegmen = bookstatus.getJSONArray("flightsegmen");
									// Effectively-final copies so the anonymous runnable can read
									// the strings built above.
									final String tempStatus = status;
									final String tempSub = subClass;
									runOnUiThread(new Runnable() 
									{
										@Override
										public void run() 
										{
											for(int i=0; i<flightSegmen.length(); i++)
											{
												View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_indirect_fare, null, false);
												TypefaceTextView textDepRet = (TypefaceTextView) itemView.findViewById(R.id.textDepRet);
												String depRet = getResources().getString(R.string.departing_flight);
												textDepRet.setText(depRet);
												textDepRet.setVisibility(View.GONE);
												TypefaceTextView textDepOrigin = (TypefaceTextView)itemView.findViewById(R.id.text_dep_origin);
												TypefaceTextView textDepDepTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_departure_time);
												TypefaceTextView textDepDest = (TypefaceTextView)itemView.findViewById(R.id.text_dep_destination);
												TypefaceTextView textDepArrTime = (TypefaceTextView)itemView.findViewById(R.id.text_dep_arrival_time);
												TypefaceTextView textDepartDate = (TypefaceTextView)itemView.findViewById(R.id.textDepartDate);
												TypefaceTextView textDepartServClass = (TypefaceTextView)itemView.findViewById(R.id.textDepartServClass);
												textDepartServClass.setVisibility(View.GONE);
												TypefaceTextView textDepartFlightNumber = (TypefaceTextView)itemView.findViewById(R.id.textDepartFlightNumber);
												try
												{
													// A segment missing either object leaves its row
													// partly filled but still added.
													JSONObject json = flightSegmen.getJSONObject(i);
													JSONObject departure = json.getJSONObject("departure");
													textDepartFlightNumber.setText(JSONHelper.getString(departure, "flight"));
													textDepDepTime.setText(JSONHelper.getString(departure, "time"));
													textDepOrigin.setText(JSONHelper.getString(departure, "city"));
													textDepartDate.setText(JSONHelper.getString(departure, "date"));
													JSONObject arrival = json.getJSONObject("arrival");
													textDepArrTime.setText(JSONHelper.getString(arrival, "time"));
													textDepDest.setText(JSONHelper.getString(arrival, "city"));
												}
												catch(Exception e){}
												layoutDeparting.addView(itemView);
											}
											// Class and status are only set in this mode; in
											// ticket mode their rows were hidden in onCreate.
											textClass.setText(tempSub);
											textStatus.setText(tempStatus);
											textGuest.setText(passCount);
											passenger.addAll(newPassenger);
											adapter.notifyDataSetChanged();
											adapterChild.notifyDataSetChanged();
											if(passenger.size() == 0)
											{
												adultLayout.setVisibility(View.GONE);
											}
											if(passengerChild.size() == 0)
											{
												childLayout.setVisibility(View.GONE);
											}
										}
									});
								}
								else
								{
									// A false flag here gets the same text as a parse failure.
									popUp("Check Booking Status failed. Please try again.");
								}
							}
							catch(Exception e)
							{
								popUp("Check Booking Status failed. Please try again.");
							}
						}
						else
						{
							// On a failed request the raw response bytes are shown as the message.
							popUp(new String(response));
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	/**
	 * Called by the connection queue when a request starts; posted because the queue may call from
	 * another thread.
	 */
	@Override
	public void startProgressBar() 
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				layoutLoading.setVisibility(View.VISIBLE);
			}
		});
		
	}

	/**
	 * Hides the overlay; the spinning icon keeps animating inside the hidden layout.
	 */
	@Override
	public void stopProgressBar() 
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				layoutLoading.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Sends an analytics screen view each time the activity becomes visible; "&cd" sets the screen
	 * name on the tracker before the app-view hit is built and sent.
	 */
	@Override
	public void onStart() {
		super.onStart();
		String screenName = getResources().getString(R.string.booking_status_result);
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
}
