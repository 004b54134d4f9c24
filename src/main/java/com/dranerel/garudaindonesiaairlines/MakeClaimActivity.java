/*
 * Shows a form for claiming flight mileage: the user enters a name, ticket number, departure date
 * and flight number, and picks origin and destination airports from two spinners that share one
 * adapter. The airport list comes from cache entry 4 when it parses, and otherwise from a GET
 * request queued on the shared ConnectionQueue. Choosing the request menu item validates the
 * fields and calls claim, which fills a SOAP-style JSON template from assets and posts it through
 * the same queue. The queue reports progress through startProgressBar and stopProgressBar.
 * Response callbacks reach the UI through runOnUiThread, mostly via popUp.
 */
package com.dranerel.garudaindonesiaairlines;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.Airport;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.Calendar;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeClaimActivity extends ActionBarActivity implements ProgressBarCallback{

	private Connection conn;
	private Session session;
	private EditText textName, textTicketNumb,textDepDate,textFlightNumb;
	private Spinner sOrigin,sDest;
	private Cache cache;
	/**
	 * Both spinners use this adapter, and onOptionsItemSelected reads the selected labels back
	 * from it. It stays null until an airport list has been built on the UI thread.
	 */
	private ArrayAdapter<String> adapter;
	private ImageView ivPlane;
	private Animation rotate;
	/**
	 * Overlay shown while a claim request is in flight; it is toggled together with the plane
	 * rotation by the progress callbacks.
	 */
	private RelativeLayout layoutLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_claim);
		
		conn = new Connection(this.getApplicationContext());
		session = new Session(this.getApplicationContext());
		cache = new Cache(this.getApplicationContext());
		
		this.getSupportActionBar().setTitle("Make a Claim");
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);  
		
		textName = (EditText) this.findViewById(R.id.et_name);
		textTicketNumb = (EditText) this.findViewById(R.id.et_ticket);
		textDepDate = (EditText) this.findViewById(R.id.et_depDate);
		textFlightNumb = (EditText) this.findViewById(R.id.et_flightNumb);
		sOrigin = (Spinner) this.findViewById(R.id.spin_origin);
		sDest = (Spinner) this.findViewById(R.id.spin_dest);
		ivPlane = (ImageView) this.findViewById(R.id.iv_plane);
		rotate = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.rotate);
		layoutLoading = (RelativeLayout) this.findViewById(R.id.layoutLoading);
		
		// Both focus and click open the picker. Focus covers the first tap into the field, and
		// click covers later taps while the field already has focus.
		textDepDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					dateDialog(textDepDate);
				}
			}
			
		});
		
		textDepDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dateDialog(textDepDate);
			}
			
		});
		
		// Cache key 4 is read as a JSON array of airport objects. Any parse failure, including a
		// missing field that makes getString throw, falls back to fetching the list from the
		// network.
		if(cache.isCacheExists(Cache.MASTER_AIRPORT_CODE)) {
			try {
				JSONArray airports = new JSONArray(cache.getCache(Cache.MASTER_AIRPORT_CODE));
				// Every entry is parsed before the UI update, so one bad entry aborts the whole
				// cached list instead of showing part of it.
				final Airport airportArray[] = new Airport[airports.length()];
				for(int i = 0; i < airports.length(); i++) {
					JSONObject airportJson = airports.getJSONObject(i);
					final Airport airport = new Airport();
					
					airport.setCode(airportJson.getString("code"));
					airport.setName(airportJson.getString("name"));
					airport.setCityCode(airportJson.getString("cityCode"));
					airport.setCityName(airportJson.getString("cityName"));
					airport.setCountryCode(airportJson.getString("countryCode"));
					airport.setCountryName(airportJson.getString("countryName"));
					
					airportArray[i] = airport;
				}
				
				// Labels take the form "cityName - code". onOptionsItemSelected later splits on
				// the hyphen to recover the code.
				MakeClaimActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
						String airports[] = new String[airportArray.length];
						for(int i = 0; i < airportArray.length; i++) {
							Airport airport = airportArray[i];
							airports[i] = airport.getCityName()+" - "+airport.getCode();
						}
						
						adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, airports);
						adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
						sOrigin.setAdapter(adapter);
						sDest.setAdapter(adapter);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				getAirport();
			}
		} else {
			getAirport();	
		}		
	}
	
	/**
	 * Fetches the airport list asynchronously. The callback builds the adapter inside
	 * runOnUiThread. A -1 return code, an exception, or a response without Pss_Master_Airports
	 * leaves the spinners without an adapter. No progress callback is set for this request.
	 */
	private void getAirport() {
		try {
			ConnectionEntity ce = new ConnectionEntity(
					"GET",
					"https://backend.example:8443/ags-proxy/1.0.0/MasterAirport"
					);
			
			ce.setHeaders(CommonCons.getHeader());
			
			ce.setCallback(new ConnectionQueueCallback() {
				
				@Override
				public void processResponse(int returnCode, byte[] response) {
					// A return code of -1 is ignored; any other code is parsed as JSON.
					if(returnCode != -1) {
						String res = new String(response);
						try {
							JSONObject json = new JSONObject(res);
							if(json.has("Pss_Master_Airports")) {
								JSONArray airports = json.getJSONObject("Pss_Master_Airports").getJSONArray("airportsDest");
								final Airport airportArray[] = new Airport[airports.length()];
								for(int i = 0; i < airports.length(); i++) {
									JSONObject airportJson = airports.getJSONObject(i);
									final Airport airport = new Airport();
									
									airport.setCode(airportJson.getString("code"));
									airport.setName(airportJson.getString("name"));
									airport.setCityCode(airportJson.getString("cityCode"));
									airport.setCityName(airportJson.getString("cityName"));
									airport.setCountryCode(airportJson.getString("countryCode"));
									airport.setCountryName(airportJson.getString("countryName"));
									
									airportArray[i] = airport;
								}
								
								MakeClaimActivity.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try {
										String airports[] = new String[airportArray.length];
										for(int i = 0; i < airportArray.length; i++) {
											Airport airport = airportArray[i];
											airports[i] = airport.getCityName()+" - "+airport.getCode();
										}
										
										adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, airports);
										adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										sOrigin.setAdapter(adapter);
										sDest.setAdapter(adapter);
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
			cq.addConnection(ce);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Opens a dialog with a DatePicker seeded from the field's current day-month-year text, or
	 * from today when the field is empty. It writes the chosen date back in the same format. For
	 * example, "07-03-2024" splits to day 7, month index 2 and year 2024.
	 */
	private void dateDialog(final EditText editText) {
		LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.date_picker, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // Keeps keyboard focus off the picker's child views.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        Button pick = (Button) view.findViewById(R.id.pick_date_button);

        Calendar c = Calendar.getInstance();
        String exist = editText.getText().toString().trim();
        try {
        	// Adding one year and then removing it in the empty branch leaves the calendar on
        	// today's date.
        	c.add(Calendar.YEAR, 1);
            if (exist.equals("")) {
            	c.add(Calendar.YEAR, -1);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                datePicker.init(year, month, day, null);
            } else {
                // Text that does not have three numeric hyphen-separated parts throws here. The
                // exception is caught, and the picker is left uninitialised.
                String[] split = exist.split("-");
                int year = Integer.parseInt(split[2]);
                int month = Integer.parseInt(split[1])-1;
                int day = Integer.parseInt(split[0]);
                datePicker.init(year, month, day, null);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // The pick listener is attached after show() because it needs the dialog reference ad in
        // order to dismiss it.
        final AlertDialog ad = new AlertDialog.Builder(this)
            .setView(view)
            .setInverseBackgroundForced(true)
            .show();
        pick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                ad.dismiss();
                String day = Integer.toString(datePicker.getDayOfMonth());
                // DatePicker months are zero-based, so 1 is added, and single digits are
                // zero-padded. For example, day 5, month index 2 and year 2024 give "05-03-2024".
                String month = Integer.toString(datePicker.getMonth() + 1);
                String year = Integer.toString(datePicker.getYear());

                if(day.length() == 1) {
                	day = "0"+day;
                }
                if(month.length() == 1) {
                	month = "0"+month;
                }
                
                String d = day + "-" + month + "-" + year;
                editText.setText(d);
            }
        });
    }
	
	/**
	 * Builds the claim body by editing nested objects of the json/claimMiles.json template, then
	 * posts it with this activity as the queue's progress callback. When the device is offline
	 * nothing is sent and no message is shown. Template or parse errors are only logged. The
	 * wsse:Username value comes from the ticketNumber stored in the session, not from the
	 * ticketNumber argument.
	 */
	private void claim(String origin, String dest, String flightNumber, String email, String ticketName, String ticketNumber, String dateDep) {
		if(conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(), "json/claimMiles.json");
				
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$",session.getSessionString("ticketNumber", "")));
				
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject accclaimMileage = soapenvBody.getJSONObject("acc:claimMileage");
				JSONObject claimMilageDetail = accclaimMileage.getJSONObject("claimMilageDetail");
				
				claimMilageDetail.put("originAirportIataCode", Payload.createJSON("$",origin));
				claimMilageDetail.put("destinationAirportIataCode", Payload.createJSON("$",dest));
				claimMilageDetail.put("flightNumber", Payload.createJSON("$",flightNumber));
				claimMilageDetail.put("email", Payload.createJSON("$",email));
				claimMilageDetail.put("ticketName", Payload.createJSON("$",ticketName));
				claimMilageDetail.put("ticketNumber", Payload.createJSON("$",ticketNumber));
				
				JSONObject departureDate = claimMilageDetail.getJSONObject("departureDate");
				JSONObject claimDate = claimMilageDetail.getJSONObject("claimDate");
				
				// dateDep needs at least three hyphen-separated parts, or an index exception is
				// caught below and nothing is sent. The padding turns one-digit parts into two
				// digits, so "7-3-2024" gives day 07 and month 03.
				String[] splits = dateDep.split("-");
				String d = splits[0];
				String m = splits[1];
				String y = splits[2];
				
				if(d.length()<2) {
					d = "0"+d;
				}
				if(m.length()<2) {
					m = "0"+m;
				}
				
				departureDate.put("day", d);
				departureDate.put("month", m);
				departureDate.put("year", y);
				// claimDate is today's date from the device clock, padded the same way, e.g. 9
				// January becomes day 09 and month 01.
				Calendar c = Calendar.getInstance();
				String day = c.get(Calendar.DAY_OF_MONTH)+"";
				String month = (c.get(Calendar.MONTH)+1)+"";
				String year = c.get(Calendar.YEAR)+"";
				
				if(day.length()<2) {
					day = "0"+day;
				}
				if(month.length()<2) {
					month = "0"+month;
				}

				claimDate.put("day", day);
				claimDate.put("month", month);
				claimDate.put("year", year);
				
				claimMilageDetail.put("departureDate", departureDate);
				claimMilageDetail.put("claimDate", claimDate);
				accclaimMileage.put("claimMilageDetail", claimMilageDetail);
				soapenvBody.put("acc:claimMileage", accclaimMileage);
				
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST, 
						"https://backend.example:8443/ffp-smile-default/1.0.0/AccountService",
						test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if(returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								
								// A SOAP fault sends the user to LoginActivity with type 1 and
								// clears activities above it in the stack; no message is shown on
								// this path.
								if(data.has("faultcode")) {
										Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
										Bundle extras = new Bundle();
										extras.putInt("type",1);
										intent.putExtras(extras);
										// Clear every activities on top
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);		
								} else {
									// claimResult may be an array, a single object, or absent.
									// Each form is tried in turn through the nested JSONException
									// handlers.
									JSONObject claimMilageDetail = data.getJSONObject("claimMileageResponse")
											.getJSONObject("claimMilageDetail");
									try {
										JSONArray claimResult = claimMilageDetail.getJSONArray("claimResult");
										String message = "";
										// Each description is followed by ". ", so two results "A"
										// and "B" display as "A. B. ".
										for(int i = 0; i < claimResult.length(); i++) {
											JSONObject j = claimResult.getJSONObject(i);
											message+=j.getString("description")+". ";
										}
										popUp(message);
									} catch (JSONException je) {
										try {
											JSONObject claimResult = claimMilageDetail.getJSONObject("claimResult");
											String message = "";
											message+=claimResult.getString("description")+". ";
											popUp(message);
										} catch (JSONException e) {
											// When neither claimResult form exists,
											// retroClaimStatus and retroClaimRequestInfo are
											// shown. Known info codes are mapped to readable text,
											// and unknown ones are shown as received. The form is
											// cleared and both spinners return to the first entry
											// only on this path.
											String status = JSONHelper.getString(claimMilageDetail, "retroClaimStatus");
											String info = JSONHelper.getString(claimMilageDetail, "retroClaimRequestInfo");
											if(info.equalsIgnoreCase("DUPLICATE_WITH_ACTIVITY"))
												info = "Duplicate Activity";
											else if(info.equalsIgnoreCase("RETRO_REQUEST_CREATED"))
												info = "Claim Request Created";
											else if(info.equalsIgnoreCase("INVALID_NAME_CHECK"))
												info = "Invalid Name";
											else if(info.equalsIgnoreCase("WAITING_FOR_MANUAL_VERIFICATION"))
												info = "Waiting for Manual Verification";
											else if(info.equalsIgnoreCase("WAIT_FOR_POPSTAR_VERIFICATION"))
												info = "Waiting for Popstar Verification";
											else if(info.equalsIgnoreCase("DUPLICATE_REQUEST"))
												info = "Duplicate Request";
												
											popUp("Status : "+status+"\nInfo : "+info);
											MakeClaimActivity.this.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													textName.setText("");
													textTicketNumb.setText("");
													textDepDate.setText("");
													textFlightNumb.setText("");
													sOrigin.setSelection(0);
													sDest.setSelection(0);
												}
											});
										}
									}
									
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} 
					}
				});
				// Registering this activity lets the queue disable the form and show the loading
				// overlay while the claim is in flight.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Inflates req_menu, whose req item submits the claim.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.req_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the screen. The req item checks the name, ticket number, departure
		// date and flight number in that order and reports only the first empty one.
		switch(item.getItemId()){
		case android.R.id.home:
		        finish();
		        break;
		case R.id.req:
			String name = textName.getText().toString().trim(),
				ticketNumb = textTicketNumb.getText().toString().trim(),
				depDate = textDepDate.getText().toString().trim(),
				flightNumber = textFlightNumb.getText().toString().trim();
			
			if(name.length()>0) {
				if(ticketNumb.length()>0) {
					if(depDate.length()>0) {
						if(flightNumber.length()>0) {
							// adapter is null until an airport list has loaded. Submitting
							// before that shows a message and sends nothing.
							if(adapter == null) {
								popUp("Airport list is still loading");
								break;
							}
							try {
								String origin = adapter.getItem(sOrigin.getSelectedItemPosition());
								String dest = adapter.getItem(sDest.getSelectedItemPosition());
								// The text after the first hyphen, trimmed, is used as the airport
								// code, e.g. "City - ABC" gives "ABC".
								String[] splits = origin.split("-");
								String[] splits2 = dest.split("-");
								// The email comes from the session, defaulting to empty, not from
								// the form.
								claim(splits[1].trim(),splits2[1].trim(),flightNumber,session.getSessionString("email", ""),name,ticketNumb,depDate);
							} catch (Exception e) {
								
							}
						} else {
							popUp("Insert your flight number");
						}
					} else {
						popUp("Select departure date");
					}
				} else {
					popUp("Please insert your ticket number");
				}
			} else {
				popUp("Please insert your name");
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Can be called from network callbacks because the dialog is built and shown on the UI thread.
     * Its OK button only dismisses it.
     */
    public void popUp(final String message) {
		this.runOnUiThread(new Runnable() {

              @Override
              public void run() {
            	  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MakeClaimActivity.this);
          			alertDialogBuilder.setTitle("Information");
          			alertDialogBuilder.setMessage(message);
          			alertDialogBuilder.setPositiveButton("OK",null);
  					
          			AlertDialog alertDialog = alertDialogBuilder.create();		
          			alertDialog.show();
              }

          });
      }

	@Override
	public void startProgressBar() {
		this.runOnUiThread(new Runnable() {
	
	          @Override
	          public void run() {
	        	ivPlane.startAnimation(rotate);
	        	textName.setEnabled(false);
	        	textTicketNumb.setEnabled(false);
	        	textDepDate.setEnabled(false);
	        	textFlightNumb.setEnabled(false);
	        	sOrigin.setEnabled(false);
	        	sDest.setEnabled(false);
	        	layoutLoading.setVisibility(View.VISIBLE);
	          }
	    });	
		
	}

	@Override
	public void stopProgressBar() {
		this.runOnUiThread(new Runnable() {
	
	          @Override
	          public void run() {
	        	ivPlane.clearAnimation();
	        	textName.setEnabled(true);
	        	textTicketNumb.setEnabled(true);
	        	textDepDate.setEnabled(true);
	        	textFlightNumb.setEnabled(true);
	        	sOrigin.setEnabled(true);
	        	sDest.setEnabled(true);
	        	layoutLoading.setVisibility(View.GONE);
	          }
	    });	
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    String name = getResources().getString(R.string.make_a_claim);
	    EasyTracker easyTracker = EasyTracker.getInstance(this);
	    easyTracker.set(Fields.SCREEN_NAME, name);
	    easyTracker.send(MapBuilder.createAppView().build());
	} 
}
