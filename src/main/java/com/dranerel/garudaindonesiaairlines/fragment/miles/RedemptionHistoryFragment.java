/*
 * Shows the member's redeemed award certificates for a date range in a paged list, and lets the
 * user download any of them as a PDF. onCreateView sets the range to run from the first of the
 * current month to today and wires the date fields to dateDialog. It then requests the first page;
 * the Show button restarts at offset zero, and scrolling to the end fetches the next page.
 * getRedemptionHistory and getPdf each fill a SOAP-shaped JSON template from assets with the
 * session ticket number, post it through ConnectionQueue and handle the reply in a callback.
 * OFFSET, hasNext and isOnProgress carry the paging state between requests, while loading/loading2
 * and done/done2 bracket each request in the UI.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.RedemptionAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.RedemptionModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that holds its own paging state, so that state is kept only while this fragment
 * instance lives.
 */
public class RedemptionHistoryFragment extends Fragment{

	private Session session;
	private EditText etFrom, etTo;
	private View loading;
	private ListView lvTrx;
	private ImageView btnShow;
	private RelativeLayout layoutLoading;
	/**
	 * The same list instance is handed to the adapter, so the code changes it in place and then
	 * calls notifyDataSetChanged instead of building a new adapter.
	 */
	private List<RedemptionModel> list;
	private RedemptionAdapter adapter;
	
	/**
	 * Page size sent as "limit" with every history request, and the amount OFFSET moves forward
	 * after a page that has more rows behind it.
	 */
	private int LIMIT = 20;
	/**
	 * Offset of the next page to request. The Show button resets it to 0, and the response handler
	 * moves it forward only when the server reports more rows.
	 */
	private int OFFSET = 0;
	/**
	 * Set by each history response and read by the scroll listener; while it is false, reaching
	 * the list's end requests nothing.
	 */
	private boolean hasNext = false;
	/**
	 * Set true when a history request starts and false again in done or done2, so the scroll
	 * listener cannot queue a second page request while one is pending.
	 */
	private boolean isOnProgress = false;
	
	private LayoutInflater inflater;
	private Connection conn;
	private Animation rotate;
	private ImageView ivPlane;
	private ProgressDialog pd;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		conn = new Connection(getActivity());
		session = new Session(getActivity());
		View view = inflater.inflate(R.layout.fragment_redemption_history, container, false);

		// show() creates the dialog and dismiss() hides it straight away, leaving pd ready for
		// getPdf to show again later without building a new one.
		pd = ProgressDialog.show(getActivity(), "", "Loading...", true);
		pd.dismiss();
		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		etFrom = (EditText) view.findViewById(R.id.etFrom);
		etTo = (EditText) view.findViewById(R.id.etTo);
		lvTrx = (ListView) view.findViewById(R.id.lvTrx);
		btnShow = (ImageView) view.findViewById(R.id.btnShow);
		
		Calendar c = Calendar.getInstance();
		// The start date has no zero padding and uses a 1-based month; getRedemptionHistory pads
		// the day and month later, so "01-3-Y" is sent as day 01, month 03.
		String from = "01-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.YEAR);
		String to = c.get(Calendar.DAY_OF_MONTH)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.YEAR);
		
		etFrom.setText(from);
		etTo.setText(to);
		
		etFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

			}
		});
		etFrom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dateDialog(etFrom);
			}
		});
		etTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
			}
		});
		etTo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dateDialog(etTo);
			}
		});
		
		list = new ArrayList<RedemptionModel>();
		adapter = new RedemptionAdapter(getActivity(), list);
		
		btnShow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String dateStart = etFrom.getText().toString().trim();
				String dateEnd = etTo.getText().toString().trim();
				// A new search always starts from the first page, whatever paging state the
				// previous range left behind.
				OFFSET = 0;
				getRedemptionHistory(dateStart,dateEnd,LIMIT,OFFSET,true);
			}
		});
		
		lvTrx.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(!isOnProgress){
					if(hasNext){
						// totalItemCount includes the footer view, so this matches once the last
						// row is on screen. For example, first 5 plus visible 15 equals total 20.
						int loadedItems = firstVisibleItem+visibleItemCount;
						if(loadedItems == totalItemCount){
							String dateStart = etFrom.getText().toString().trim();
							String dateEnd = etTo.getText().toString().trim();
							getRedemptionHistory(dateStart,dateEnd,LIMIT,OFFSET,false);
						}
					}			
				}
			}
		});
		lvTrx.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the clicked position, and it indexes list directly because list backs
				// the adapter row for row.
				String certificateId = list.get(arg2).getCertificateId();
				getPdf(certificateId);
			}
		});
		
		// The initial load passes isFirst true, so it uses the full-screen overlay from loading()
		// and never touches the footer view, which is only inflated below.
		getRedemptionHistory(from, to,LIMIT,OFFSET,true);
		
		loading = inflater.inflate(R.layout.loading, null, false);
		// The footer is added before setAdapter, an order older Android versions require for
		// ListView footers; it then stays hidden until loading2 shows it.
		lvTrx.addFooterView(loading);
		lvTrx.setAdapter(adapter);
		loading.setVisibility(View.GONE);
		return view;
	}
	/**
	 * Requests the certificate's PDF, writes it to the public Downloads folder as
	 * <certificateId>.pdf and tries to open it with any app that views PDFs. A reply of -1 shows
	 * the response text in a dialog; a reply with "faultcode" sends the user to LoginActivity.
	 * When the device is offline, it shows a message and sends no request.
	 */
	private void getPdf(final String certificateId) {
		if(conn.isOnline()){
			try {
				pd.show();
				String content = Assets.readFromAssets(getActivity(), "json/printCertificateVoucher.json");
				JSONObject test = new JSONObject(content);
				
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				// The session's "ticketNumber", or an empty string when none is stored, goes in as
				// the WS-Security username, wrapped by Payload.createJSON with the "$" key.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$",session.getSessionString("ticketNumber","")));
				
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject accprintMileageStatement = soapenvBody.getJSONObject("cer:printCertificateVoucher");
				// The certificate id is the only value set in the body; every other field comes
				// from the asset template.
				accprintMileageStatement.put("certificateId",Payload.createJSON("$",certificateId));
				
				soapenvBody.put("cer:printCertificateVoucher", accprintMileageStatement);
				
				soapenvEnvelope.put("soapenv:Body",soapenvBody);
				
				test.put("soapenv:Envelope", soapenvEnvelope);
			
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,"https://api.example:8443/ffp-smile-default/1.0.0/CertificateService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, final byte[] response) {
						pd.dismiss();
						// -1 is the return code this callback treats as a failed connection, and
						// it shows the raw response bytes as text to the user.
						if(returnCode == -1){
							if(getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");
									}
								});
							}
						}else{
							String res = new String(response);
							try{
								JSONObject test = new JSONObject(res);
								if(test.has("faultcode")){
									// A "faultcode" in the reply opens LoginActivity with type 1.
									// The flags clear the task, so the user cannot navigate back
									// to this screen.
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}else{
									JSONObject printCertificateVoucherResponse = test.getJSONObject("printCertificateVoucherResponse");
									JSONObject certificate = printCertificateVoucherResponse.getJSONObject("certificate");
									String byteString = certificate.getString("pdfData");
									// Flag 0 is Base64.DEFAULT, so the pdfData string is decoded
									// as standard Base64, with line breaks allowed.
									byte[] bytes = Base64.decode(byteString, 0);
									
									File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+
											File.separator+certificateId+".pdf");
									FileOutputStream fos = new FileOutputStream(file);
									try {
										fos.write(bytes);
										fos.flush();
									} finally {
										// close runs in finally, so the stream is released even
										// when write or flush throws; that exception still reaches
										// the outer catch.
										fos.close();
									}
									
									Uri path = Uri.fromFile(file);
									Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
									pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									pdfOpenintent.setDataAndType(path, "application/pdf");
									 // When no app can view PDFs, the exception is swallowed and
									 // the saved file stays in Downloads.
									 try 
									 {
									     startActivity(pdfOpenintent);
									 } 
									 catch (ActivityNotFoundException e) 
									 {

									 }
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
				
			} catch (Exception e) {
				e.printStackTrace();
				pd.dismiss();
			}
		}else{
			new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity").show(getFragmentManager(), "ArchDialog");
		}
	}
	/**
	 * Opens a date picker dialog for the given field, starting from the field's "dd-MM-yyyy" text,
	 * or from today when the field is empty. On Pick, it writes the chosen date back in the same
	 * zero-padded format.
	 */
	private void dateDialog(final EditText editext){
		View view = inflater.inflate(R.layout.date_picker, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
	    // Blocking descendant focus stops the picker's inner text fields from taking focus and
	    // bringing up the keyboard, so the date is chosen with the spinners only.
	    datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	    Button pick = (Button) view.findViewById(R.id.pick_date_button);
	    
	    Calendar c = Calendar.getInstance();
	    String exist = editext.getText().toString().trim();
	    int year,month,day;
	    try {
	    	// The year added here is taken back in the empty branch, so the picker starts at
	    	// today; the other branch does not use c.
	    	c.add(Calendar.YEAR, 1);
			if(exist.equals("")){
				c.add(Calendar.YEAR, -1);
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
		    	datePicker.init(year, month, day, null);
			}else{
				String[] split = exist.split("-");
				year = Integer.parseInt(split[2]);
				// The field holds a 1-based month, but DatePicker months run from 0, hence the -1:
				// "07-02-Y" starts the picker at month index 1.
				month = (Integer.parseInt(split[1]) - 1);
				day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, null);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	    
	    final AlertDialog ad = new AlertDialog.Builder(getActivity())
	    		.setView(view)
	    		.setInverseBackgroundForced(true)
	    		.show();
	    pick.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	ad.dismiss();
	        	String day = Integer.toString(datePicker.getDayOfMonth());
	            // The +1 turns DatePicker's 0-based month back into the 1-based month the field
	            // and the request expect.
	            String month = Integer.toString(datePicker.getMonth() + 1);
	            String year = Integer.toString(datePicker.getYear());
	            // Padding to two digits gives fixed-width text; for example, day 7 and month index
	            // 1 become "07-02-year".
	            if(day.length() == 1){
	            	day = "0"+day;
	            }
	            if(month.length() == 1){
	            	month = "0"+month;
	            }
	            String d = day+"-"+month+"-"+year;
	            editext.setText(d);
	        }
	    });
	}

	
	/**
	 * Fetches one page of certificates valid between the two "d-m-yyyy" dates. With isFirst true
	 * it clears the list and shows the full-screen overlay; otherwise it appends and shows the
	 * list footer. The reply either sends the user to LoginActivity on "faultcode" or adds the
	 * rows on the UI thread, updates hasNext and OFFSET, and ends with done or done2.
	 */
	private void getRedemptionHistory(String dateStart, String dateEnd, final int limitInt, final int offsetInt, final boolean isFirst){
		if(conn.isOnline()){
			try {
				// Set before anything else, so a fast scroll event cannot start a second request
				// while this one is being built.
				isOnProgress = true;
				if(isFirst){
					list.clear();
					adapter.notifyDataSetChanged();
					loading();
				}else{
					loading2();
				}
				String content = Assets.readFromAssets(getActivity(), "json/redemptionService.json");
				JSONObject test = new JSONObject(content);
				
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$",session.getSessionString("ticketNumber","")));
				
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject redlistCertificateMember = soapenvBody.getJSONObject("red:listCertificateMember");
				// Each date must split into day, month and year on "-"; with fewer parts, the
				// index access throws and the outer catch ends the loading state.
				String[] splits = dateStart.split("-");
				String day = splits[0];
				String month = splits[1];
				String year = splits[2];
				// The padding is needed because the initial dates from onCreateView are unpadded,
				// while dates from dateDialog already have two digits.
				if(day.length() <= 1) day = "0"+day;
				if(month.length() <= 1) month = "0"+month;
				JSONObject dateFrom = new JSONObject();
				dateFrom.put("day", Payload.createJSON("$",day));
				dateFrom.put("month", Payload.createJSON("$",month));
				dateFrom.put("year", Payload.createJSON("$",year));
				
				splits = dateEnd.split("-");
				day = splits[0];
				month = splits[1];
				year = splits[2];
				if(day.length() <= 1) day = "0"+day;
				if(month.length() <= 1) month = "0"+month;
				JSONObject dateUntil = new JSONObject();
				dateUntil.put("day", Payload.createJSON("$",day));
				dateUntil.put("month", Payload.createJSON("$",month));
				dateUntil.put("year", Payload.createJSON("$",year));				
				
				// limit and offset go as strings; for example, the second page sends limit "20"
				// and offset "20".
				redlistCertificateMember.put("limit",Payload.createJSON("$",String.valueOf(limitInt)));
				redlistCertificateMember.put("offset",Payload.createJSON("$",String.valueOf(offsetInt)));
				redlistCertificateMember.put("validFrom",dateFrom);
				redlistCertificateMember.put("validUntil",dateUntil);
				
				soapenvBody.put("red:listCertificateMember", redlistCertificateMember);
				
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				soapenvEnvelope.put("soapenv:Body",soapenvBody);
				
				test.put("soapenv:Envelope", soapenvEnvelope);
			
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,"https://api.example:8443/ffp-smile-default/1.0.0/RedemptionService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, final byte[] response) {
						if(returnCode == -1){
							if(getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(isFirst) done(); else done2();
										new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");
									}
								});
							}
						}else{
							String res = new String(response);
							try{
								
								JSONObject test = new JSONObject(res);
								if(test.has("faultcode")){
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}else{
									try{
										JSONObject listCertificateMemberResponse = test.getJSONObject("listCertificateMemberResponse");
										JSONObject certificateResult = listCertificateMemberResponse.getJSONObject("certificateResult");
										
										JSONArray listCertificate = certificateResult.getJSONArray("listCertificate");
										final List<RedemptionModel> rows = new ArrayList<RedemptionModel>();
										for(int i=0; i<listCertificate.length(); i++){
											JSONObject obj = listCertificate.getJSONObject(i);
											RedemptionModel rm = new RedemptionModel();
											rm.setAwardShortName(obj.getString("awardShortName"));
											// The "price" value is stored through setAwardType, so
											// any code that reads the award type gets the price
											// string.
											rm.setAwardType(obj.getString("price"));
											rm.setCertificateId(obj.getString("certificateId"));
											JSONObject validFrom = obj.getJSONObject("validFrom");
											rm.setValidFrom(validFrom.getString("day")+"-"+validFrom.getString("month")+"-"+validFrom.getString("year"));
											rows.add(rm);
										}
										
										JSONObject page = certificateResult.getJSONObject("page");
										int totalRow = Integer.parseInt(page.getString("totalRow"));
										// The server's totalRow decides paging. With 45 rows: 45 >
										// 0+20 moves OFFSET to 20, 45 > 20+20 moves it to 40, and
										// 45 > 40+20 is false, so the third page is the last.
										if(totalRow > (offsetInt+limitInt)){
											hasNext = true;
											OFFSET += LIMIT;
										}else hasNext = false;
										
										if(getActivity() != null){
											getActivity().runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													// The adapter is notified on the UI thread because
													// this callback's thread is not guaranteed to be the
													// UI thread.
													// The list is cleared again here, because rows may
													// have been added since the request began.
													if(isFirst) list.clear();
													list.addAll(rows);
													adapter.notifyDataSetChanged();
												}
											});
										}
										// Runs after the row runnable is posted, so the UI thread
										// adds the rows before it clears the loading state.
										if(isFirst) done(); else done2();
									}catch (JSONException e) {
										// A single certificate comes back as an object instead of an array
										JSONObject listCertificateMemberResponse = test.getJSONObject("listCertificateMemberResponse");
										JSONObject certificateResult = listCertificateMemberResponse.getJSONObject("certificateResult");
										JSONObject listCertificate = certificateResult.getJSONObject("listCertificate");
									
										RedemptionModel rm = new RedemptionModel();
										// Reads the same fields as the array branch, for the case
										// where listCertificate is a single object.
										rm.setAwardShortName(listCertificate.getString("awardShortName"));
										rm.setAwardType(listCertificate.getString("price"));
										rm.setCertificateId(listCertificate.getString("certificateId"));
										JSONObject validFrom = listCertificate.getJSONObject("validFrom");
										rm.setValidFrom(validFrom.getString("day")+"-"+validFrom.getString("month")+"-"+validFrom.getString("year"));
										JSONObject page = certificateResult.getJSONObject("page");
										int totalRow = Integer.parseInt(page.getString("totalRow"));
										if(totalRow > (offsetInt+limitInt)){
											hasNext = true;
											OFFSET += LIMIT;
										}else hasNext = false;
										
										if(getActivity() != null){
											getActivity().runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													if(isFirst) list.clear();
													list.add(rm);
													adapter.notifyDataSetChanged();
												}
											});
										}
										if(isFirst) done(); else done2();
									}
								}
							}catch (Exception e) {
								// Reached when the reply is not JSON or the fallback shape also
								// fails. The first load is emptied, an appended page keeps the
								// existing rows, and the loading state is always cleared.
								e.printStackTrace();
								if(getActivity() != null){
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if(isFirst) list.clear();
											adapter.notifyDataSetChanged();
										}
									});
								}
								if(isFirst) done(); else done2();
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// The queue is told to use no progress bar, since this fragment shows its own
				// overlay or footer.
				cq.setProgressBarCallback(null);
				cq.addConnection(ce);
				
			} catch (Exception e) {
				e.printStackTrace();
				// A failure while building the request still calls the matching done method, so
				// isOnProgress goes back to false and the inputs are enabled again.
				if(isFirst) done(); else done2();
			}
		} else if (getFragmentManager().findFragmentByTag("ArchDialog") == null) {
			new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity").show(getFragmentManager(), "ArchDialog");
		}
	}

	/**
	 * Starts the full-screen loading state for a first page: the plane spins, the overlay shows,
	 * and the date fields and Show button are disabled so the range cannot change mid-request.
	 * done undoes it.
	 */
	private void loading(){
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ivPlane.startAnimation(rotate);
					layoutLoading.setVisibility(View.VISIBLE);
					etFrom.setEnabled(false);
					etTo.setEnabled(false);
					btnShow.setEnabled(false);
				}
			});
		}
	}
	/**
	 * Starts the loading state for a following page: it shows only the list footer and disables
	 * the same inputs. done2 undoes it.
	 */
	private void loading2(){
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loading.setVisibility(View.VISIBLE);
					etFrom.setEnabled(false);
					etTo.setEnabled(false);
					btnShow.setEnabled(false);
				}
			});
		}
	}
	private void done2(){
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					// Cleared here, after OFFSET and hasNext are updated, so a failed page does
					// not block later scroll loading and a page is not queued twice.
					isOnProgress = false;
					loading.setVisibility(View.GONE);
					etFrom.setEnabled(true);
					etTo.setEnabled(true);
					btnShow.setEnabled(true);
				}
			});
		}
	}
	/**
	 * Ends a first-page request: it stops the plane animation, hides the overlay, re-enables the
	 * inputs and clears isOnProgress, all on the UI thread.
	 */
	private void done(){
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ivPlane.clearAnimation();
					isOnProgress = false;
					layoutLoading.setVisibility(View.GONE);
					etFrom.setEnabled(true);
					etTo.setEnabled(true);
					btnShow.setEnabled(true);
				}
			});
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    String screenName = getActivity().getResources().getString(R.string.redemption_history);
	    // The cast requires this fragment to be hosted by MilesActivity; any other host throws
	    // ClassCastException here.
	    EasyTracker easyTracker = EasyTracker.getInstance((MilesActivity)getActivity());
        easyTracker.set("&cd", screenName);
        easyTracker.send(MapBuilder
            .createAppView()
            .build()
        );
	}

}
