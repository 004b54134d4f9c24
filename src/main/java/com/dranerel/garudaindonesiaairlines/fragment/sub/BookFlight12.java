/*
 * Shows the status of one booking. It reads "pnr" and "departureDate" from the arguments and posts
 * them to a PNR retrieve endpoint through the shared ConnectionQueue. A successful JSON reply
 * fills the adult and child passenger lists, the class, status and guest-count texts, and one
 * inflated row per flight segment. The reply callback parses into new lists and posts every view
 * change through runOnUiThread, skipping it when the fragment has no activity. Tapping a passenger
 * downloads that passenger's ticket PDF and opens it in an external viewer. The fragment is the
 * queue's ProgressBarCallback and toggles a loading overlay around each request.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.PassengerAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.PassengerModel;
import com.dranerel.garudaindonesiaairlines.model.TicketModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.io.File;
import java.io.FileOutputStream;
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

public class BookFlight12 extends BaseFragment implements ProgressBarCallback {

	private Session session;
	
	private TypefaceTextView textTripType, textGuest, textClass, textStatus, textBookingCode;
	private LinearLayout adultLayout, childLayout, layoutReturn, layoutDeparting;
	private ExpandableHeightListView ehlvPassenger, ehlvPassengerChild;
	private PassengerAdapter adapter, adapterChild;
	/**
	 * These lists back the two PassengerAdapters. The PNR callback clears and refills them only
	 * inside runOnUiThread runnables and then calls notifyDataSetChanged, so the adapters only see
	 * their contents change on the UI thread.
	 */
	private List<PassengerModel> passenger;
	private List<PassengerModel> passengerChild;
	private List<TicketModel> ticketList;
	private boolean hasTicket = false;
	
	private Connection conn;
	/**
	 * The inflater is kept so the UI runnable in the PNR callback can inflate segment rows after
	 * onCreateView has returned.
	 */
	private LayoutInflater inflater;
	
	/**
	 * Holds the most recently downloaded PDF and is reassigned on each download.
	 */
	private File file = null;
	
	private RelativeLayout layoutLoading;
	private ImageView ivPlane;
	private Animation rotate;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTabIndex(1);
		((ContentActivity) getActivity()).getSupportActionBar().setTitle("Confirmation");
		
		this.inflater = inflater;
		
		session = new Session(getActivity());
		conn = new Connection(getActivity());
		
		// The lists are created fresh on each view creation, and the adapters below are bound to
		// these same instances.
		ticketList = new ArrayList<TicketModel>();
		passenger = new ArrayList<PassengerModel>();
		passengerChild = new ArrayList<PassengerModel>();
		
		View view = inflater.inflate(R.layout.fragment_flight_12_booking_status, null, false);
		
		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		
		// The plane spins from the start. Whether the surrounding layoutLoading overlay shows is
		// decided by startProgressBar and stopProgressBar.
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		ivPlane.startAnimation(rotate);
		
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		
		layoutDeparting = (LinearLayout) view.findViewById(R.id.departing_flight_layout);
		layoutReturn = (LinearLayout) view.findViewById(R.id.return_flight_layout);
		// The return section stays hidden because every flight segment is appended to
		// layoutDeparting.
		layoutReturn.setVisibility(View.GONE);
		
		textTripType = (TypefaceTextView) view.findViewById(R.id.textTripType);
		textTripType.setText("Flight Route");
		
		adultLayout = (LinearLayout) view.findViewById(R.id.layout_adult_detail);
		childLayout = (LinearLayout) view.findViewById(R.id.layout_child_detail);
		textGuest = (TypefaceTextView) view.findViewById(R.id.textGuestCount);
		textBookingCode = (TypefaceTextView) view.findViewById(R.id.textBookingCode);

		textClass = (TypefaceTextView) view.findViewById(R.id.textClass);
		textStatus = (TypefaceTextView) view.findViewById(R.id.textStatus);
		
		ehlvPassenger = (ExpandableHeightListView) view.findViewById(R.id.ehlvPassenger);
		adapter = new PassengerAdapter(getActivity(), passenger);
		ehlvPassenger.setAdapter(adapter);
		ehlvPassenger.setExpanded(true);
		
		ehlvPassenger.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A non-empty ticket_pdf URL starts the download, while an empty one shows a
				// "processing" message instead. Position indexes the passenger list directly
				// because the adapter was built on that same list.
				if (passenger.get(position).getTicketPdf().length() > 0) {
					getPdf(passenger.get(position).getTicketPdf(), passenger.get(position).getTicketNumber());
				} else {
					ArchDialogFragment frag = new ArchDialogFragment(getActivity(), "Your ticket is on processing");
					frag.show(getFragmentManager(), "ArchDialog");
				}
			}
			
		});
		
		ehlvPassengerChild = (ExpandableHeightListView) view.findViewById(R.id.ehlvPassengerChild);
		adapterChild = new PassengerAdapter(getActivity(), passengerChild);
		ehlvPassengerChild.setAdapter(adapterChild);
		ehlvPassengerChild.setExpanded(true);

		ehlvPassengerChild.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Same rule as the adult list, applied to the child list.
				if (passengerChild.get(position).getTicketPdf().length() > 0) {
					getPdf(passengerChild.get(position).getTicketPdf(), passengerChild.get(position).getTicketNumber());
				} else {
					ArchDialogFragment frag = new ArchDialogFragment(getActivity(), "Your ticket is on processing");
					frag.show(getFragmentManager(), "ArchDialog");
				}
			}
			
		});
		
		Button done = (Button) view.findViewById(R.id.buttonNext);
		
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the whole back stack and the "booking" session entry, the same way as the
				// cancel button on the failed screen.
				getFragmentManager().popBackStack (null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				session.removeSession("booking");
				getFragmentManager().popBackStack();
			}
			
		});
		
		// Without arguments no request is made, so both passenger lists stay empty and the texts
		// keep their layout values.
		Bundle extras = getArguments();
		
		if(extras != null) {
			String pnr = extras.getString("pnr");
			String departureDate = extras.getString("departureDate");
			textBookingCode.setText(pnr);
			
			getPNRRetrieve(pnr, departureDate);
		}
		
		return view;
	}
	
	/**
	 * Does nothing when offline. Otherwise it queues a GET for the ticket URL. The callback writes
	 * the raw response bytes to the public Downloads folder as <ticketNumber>.pdf and then fires
	 * an ACTION_VIEW intent with the application/pdf type.
	 */
	private void getPdf(String url, final String ticketNumber) {
		if (conn.isOnline()) {
			try {
				ConnectionEntity ce = new ConnectionEntity(Connection.GET, url);
				ce.setCallback(new ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode, byte[] response) {
						try {
				            // For ticket number 1234567890 the path is Downloads/1234567890.pdf. A
				            // later download for the same ticket writes over that file.
				            file = new File(Environment.getExternalStoragePublicDirectory(
				                    Environment.DIRECTORY_DOWNLOADS) + File.separator +
				                    ticketNumber + ".pdf");
				            FileOutputStream fos = new FileOutputStream(file );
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
				                // This branch runs when no installed app handles application/pdf.
				                // The dialog is posted to the UI thread and only if the fragment
				                // is still attached.
				                if (getActivity() != null) {
				                    getActivity().runOnUiThread(new Runnable() {

				                        @Override
				                        public void run() {
				                            ArchDialogFragment frag = new ArchDialogFragment(getActivity(), "You have no pdf reader installed on your device");
				                            frag.show(getFragmentManager(), "ArchDialog");
				                        }
				                    });
				                }
				            }
				        } catch (Exception e) {
				        }						
					}
					
				});
				// The progress callback is set on the shared singleton before the entity is
				// queued.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a form-style body from the booking code and date. For code ABC123 it yields
	 * "Pss_Mweb_Pnr_Retrieve[controlNumber]=ABC123&Pss_Mweb_Pnr_Retrieve[mobosrv]=BC&Pss_Mweb_Pnr_Retrieve[departureDate]=",
	 * followed by the date string as passed. When offline it shows a connectivity dialog at once,
	 * since it is called from onCreateView on the UI thread.
	 */
	private void getPNRRetrieve(String bookingCode, String departureDate) {
		if (conn.isOnline()) {
			try {
				String content = "Pss_Mweb_Pnr_Retrieve[controlNumber]=" + bookingCode
						+ "&Pss_Mweb_Pnr_Retrieve[mobosrv]=BC&" 
						+ "Pss_Mweb_Pnr_Retrieve[departureDate]=" + departureDate;
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://mobile-proxy.example:8443/ags-proxy/1.0.0/PNRRetrieve", content);
				// The request carries the shared headers from CommonCons.
				ce.setHeaders(CommonCons.getHeader());
				ce.setCallback(new ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode, byte[] response) {
						hasTicket = false;
						
						// A returnCode of -1 is handled as a connection failure with the generic
						// something_wrong dialog. Any other code goes on to parse the body.
						if(returnCode == -1) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										ArchDialogFragment frag = new ArchDialogFragment(getActivity(), getString(R.string.something_wrong));
										frag.show(getFragmentManager(), "ArchDialog");
									}
									
								});
							}
						} else {
							// new String(byte[]) decodes the body with the platform default
							// charset.
							String res = new String(response);
							
							try {
								JSONObject data = new JSONObject(res);
								
								// A reply with success false shows the failure dialog. A missing
								// key, such as "bookstatus" or "adults", throws and ends in the
								// same dialog at the outer catch.
								if (data.getBoolean("success")) {
									// Parsed passengers collect here first and are moved into the
									// displayed lists in one UI runnable, so the adapters never
									// see a half-parsed reply.
									final List<PassengerModel> newPassenger = new ArrayList<PassengerModel>();
									final List<PassengerModel> newPassengerChild = new ArrayList<PassengerModel>();
									
									if (getActivity() != null) {
										// This clear runnable is posted before the fill runnable
										// further down, so the old rows go first. If parsing
										// throws after this point, the lists stay empty behind the
										// failure dialog.
										getActivity().runOnUiThread(new Runnable() {

											@Override
											public void run() {
												passenger.clear();
												passengerChild.clear();
												adapter.notifyDataSetChanged();
												adapterChild.notifyDataSetChanged();
											}
											
										});
									}
									
									JSONObject bookstatus = data.getJSONObject("Pss_Mweb_Pnr_Retrieve").getJSONObject("bookstatus");
									
									if (ticketList.size() > 0) {
										hasTicket = true;
									}
									
									// Each adult element gives full_name, ticket_pdf and
									// ticket_number through JSONHelper, in the order the
									// PassengerModel constructor takes them.
									JSONArray adults = bookstatus.getJSONArray("adults");
									for (int i = 0; i < adults.length(); i++) {
										JSONObject detail = adults.getJSONObject(i);
										newPassenger.add(new PassengerModel(JSONHelper.getString(detail, "full_name"),
												JSONHelper.getString(detail, "ticket_pdf"),
												JSONHelper.getString(detail, "ticket_number")));
									}
									
									JSONArray childs = bookstatus.getJSONArray("childs");
									for (int i = 0; i < childs.length(); i++) {
										JSONObject detail = childs.getJSONObject(i);
										newPassengerChild.add(new PassengerModel(JSONHelper.getString(detail, "full_name"),
												JSONHelper.getString(detail, "ticket_pdf"),
												JSONHelper.getString(detail, "ticket_number")));
									}

									// Adults and children are counted together. For example, 2
									// adults and 1 child give "3 Guests".
									final String passCount = (adults.length() + childs.length()) 
											+ " Guests";
									String strClass = "";
									String strStatus = "";
									
									// Joins the class entries with ", ". ["A","B"] becomes "A, B",
									// and an empty array leaves "".
									JSONArray clas = bookstatus.getJSONArray("class");
									for (int i = 0; i < clas.length(); i++) {
										if (strClass.length() > 0) {
											strClass += ", " + clas.getString(i);
										} else {
											strClass += clas.getString(i);
										}
									}
									
									// Status entries are joined the same way as the class entries.
									JSONArray state = bookstatus.getJSONArray("status");
									for (int i = 0; i < state.length(); i++) {
										if (strStatus.length() > 0) {
											strStatus += ", " + state.getString(i);
										} else {
											strStatus += state.getString(i);
										}
									}
									
									// The joined strings are copied into finals so the anonymous
									// Runnable can capture them.
									final String subClass = strClass;
									final String status = strStatus;
									
									final JSONArray flightSegmen = bookstatus.getJSONArray("flightsegmen");
									
									if (getActivity() != null) {
										getActivity().runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// One item_indirect_fare row is appended per
												// segment. Existing rows are never removed, unlike
												// the passenger lists, which are cleared first.
												for (int i = 0; i < flightSegmen.length(); i++) {
													View itemView = inflater.inflate(R.layout.item_indirect_fare, null, false);
													
													TypefaceTextView textDepRet = (TypefaceTextView) itemView.findViewById(R.id.textDepRet);
													String depRet = getActivity().getResources().getString(R.string.departing_flight);
													textDepRet.setText(depRet);
													textDepRet.setVisibility(View.GONE);
													
													TypefaceTextView textDepOrigin = (TypefaceTextView) itemView.findViewById(R.id.text_dep_origin);
													TypefaceTextView textDepDepTime = (TypefaceTextView) itemView.findViewById(R.id.text_dep_departure_time);
													TypefaceTextView textDepDest = (TypefaceTextView) itemView.findViewById(R.id.text_dep_destination);
													TypefaceTextView textDepArrTime = (TypefaceTextView) itemView.findViewById(R.id.text_dep_arrival_time);
													TypefaceTextView textDepartDate = (TypefaceTextView) itemView.findViewById(R.id.textDepartDate);
													
													TypefaceTextView textDepartServClass = (TypefaceTextView) itemView.findViewById(R.id.textDepartServClass);
													textDepartServClass.setVisibility(View.GONE);
													
													TypefaceTextView textDepartFlightNumber = (TypefaceTextView) itemView.findViewById(R.id.textDepartFlightNumber);
													
													// If a segment lacks "arrival", the departure fields
													// already set are kept, the arrival fields keep
													// their layout text, and the row is still added.
													try {
														JSONObject json = flightSegmen.getJSONObject(i);
														
														JSONObject departure = json.getJSONObject("departure");
														textDepartFlightNumber.setText(JSONHelper.getString(departure, "flight"));
														
														textDepDepTime.setText(JSONHelper.getString(departure, "time"));
														textDepOrigin.setText(JSONHelper.getString(departure, "city"));
														textDepartDate.setText(JSONHelper.getString(departure, "date"));
														
														JSONObject arrival = json.getJSONObject("arrival");
														textDepArrTime.setText(JSONHelper.getString(arrival, "time"));
														textDepDest.setText(JSONHelper.getString(arrival, "city"));
													} catch (Exception e) {
													
													}
													
													layoutDeparting.addView(itemView);
												}
												
												// The texts are set only after every segment row is
												// built, all within the same UI runnable.
												textClass.setText(subClass);
												textStatus.setText(status);
												textGuest.setText(passCount);
												
												// The new passengers are moved into the
												// adapter-backed lists and the adapters are notified
												// in the same runnable.
												passenger.addAll(newPassenger);
												passengerChild.addAll(newPassengerChild);
												
												adapter.notifyDataSetChanged();
												adapterChild.notifyDataSetChanged();
												
												// An empty adult or child list hides its section.
												// Nothing in this fragment makes either section
												// visible again.
												if (passenger.size() == 0) {
													adultLayout.setVisibility(View.GONE);
												}
												
												if (passengerChild.size() == 0) {
													childLayout.setVisibility(View.GONE);
												}
											}
											
										});
									}
								} else {
									// These dialogs are posted to the UI thread and skipped once
									// the fragment is detached.
									showFailedDialog();
								}
							} catch (Exception e) {
								// Parse errors anywhere above, including inside getJSONObject and
								// getJSONArray, end here with the same message as success false.
								showFailedDialog();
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
		} else {
			ArchDialogFragment frag = new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity");
			frag.show(getFragmentManager(), "ArchDialog");
		}
	}

	/**
	 * Used by both the success-false path and the exception path of the PNR callback, and shows
	 * one fixed retry message.
	 */
	private void showFailedDialog() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ArchDialogFragment frag = new ArchDialogFragment(getActivity(), "Check Booking Status failed. Please try again.");
					frag.show(getFragmentManager(), "ArchDialog");
				}
				
			});
		}
	}

	/**
	 * Called through the ConnectionQueue after this fragment registers itself with
	 * setProgressBarCallback, and shows the loading overlay.
	 */
	@Override
	public void startProgressBar() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					layoutLoading.setVisibility(View.VISIBLE);
				}
				
			});
		}
	}

	/**
	 * Hides the loading overlay and, like startProgressBar, does nothing once the fragment has no
	 * activity.
	 */
	@Override
	public void stopProgressBar() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					layoutLoading.setVisibility(View.GONE);
				}
				
			});
		}
	}
	
	/**
	 * Sends an app-view hit named by R.string.booking_status_result each time the fragment starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		String strScreenName = getActivity().getResources().getString(R.string.booking_status_result);
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity) getActivity());

		easyTracker.set("&cd", strScreenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
}
