/*
 * Shows a paged list of mileage claims and loads more pages as the user scrolls to the end.
 * onCreateView sets up the list with a loading footer and requests the first page. getClaimList
 * fills a JSON SOAP-style template from assets with the session ticket number, limit and offset,
 * and queues a POST on ConnectionQueue. The response callback parses claim rows (an array, or a
 * single object), advances OFFSET while more rows remain, and appends the rows on the UI thread. A
 * fault response sends the user to LoginActivity. The queue drives the footer through
 * startProgressBar/stopProgressBar, and the fields hasNext and isOnProgress gate further page
 * requests from onScroll.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.ClaimAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.ClaimModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimFragment extends Fragment implements ProgressBarCallback {

	private Connection conn;
	private Session session;
	private ListView lvClaim;
	private ImageView ivPlane;
	private RelativeLayout layoutLoading;
	/**
	 * Backing list shared with the adapter. It is cleared for the first page, and later pages are
	 * appended to it on the UI thread.
	 */
	private List<ClaimModel> list;
	private ClaimAdapter adapter;
	private Animation rotate;
	/**
	 * LIMIT is the page size. OFFSET starts at 0 and grows by LIMIT after each response whose
	 * totalRow exceeds the rows requested so far.
	 */
	private int LIMIT = 20,
			OFFSET = 0;
	/**
	 * False until a response reports more rows, so scrolling cannot request a page before the
	 * first one returns.
	 */
	private boolean hasNext = false;
	/**
	 * Set when a request is queued and cleared after the response is handled. It blocks the
	 * repeated onScroll calls from queueing the same page twice.
	 */
	private boolean isOnProgress = false;
	private View loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_claim_mileage, container, false);
		conn = new Connection(getActivity());
		session = new Session(getActivity());
		list = new ArrayList<ClaimModel>();
		adapter = new ClaimAdapter(getActivity(), list);
		
		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		// The full-screen spinner is shown only for the first page. Later pages use the list
		// footer instead.
		layoutLoading.setVisibility(View.GONE);
		
		lvClaim = (ListView) view.findViewById(R.id.listClaim);
		loading = inflater.inflate(R.layout.loading, null, false);
		lvClaim.addFooterView(loading);
		lvClaim.setAdapter(adapter);
		
		lvClaim.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// load the next page once the end of the list is visible
				if (!isOnProgress && hasNext) {
					// totalItemCount includes the footer view. For example, 20 rows plus the
					// footer give 21 items, so firstVisibleItem 12 with 9 visible views gives 21
					// and triggers the next page.
					final int loadedItems = firstVisibleItem + visibleItemCount;

					if (loadedItems == totalItemCount) {
						// OFFSET has already been advanced by the previous response, so this
						// requests the following page.
						getClaimList(LIMIT, OFFSET, false);
					}
				}
			}
		});
		
		// The footer, added before setAdapter above, starts hidden and is shown by startProgressBar.
		loading.setVisibility(View.GONE);
		
		// Initial load: isFirst clears the list and shows the spinner.
		getClaimList(LIMIT, OFFSET, true);
		return view;
	}

	/**
	 * Builds and queues one page request. Its results reach the list only through the asynchronous
	 * callback, so the method itself returns nothing useful. When offline, it shows a connectivity
	 * dialog instead.
	 */
	private void getClaimList(int limitInt, int offsetInt, boolean isFirst) {
		if (conn.isOnline()) {
			try {
				// Set before queueing, so onScroll stays blocked until the callback clears it.
				isOnProgress = true;
				
				if (isFirst) {
					list.clear();
					ivPlane.startAnimation(rotate);
					layoutLoading.setVisibility(View.VISIBLE);			
				}
				
				// The template is read fresh on every call. Each nested object is edited and then
				// put back into its parent up to the root.
				String content = Assets.readFromAssets(getActivity(), "json/listClaimMileage.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				// The username is taken from the session's ticketNumber, with an empty string if
				// none is stored.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject acclistClaimMilage = soapenvBody.getJSONObject("acc:listClaimMilage");
				// Limit and offset are sent as strings, for example "20" and "40" for the third
				// page.
				acclistClaimMilage.put("limit", Payload.createJSON("$", String.valueOf(limitInt)));
				acclistClaimMilage.put("offset", Payload.createJSON("$", String.valueOf(offsetInt)));
				
				soapenvBody.put("acc:listClaimMilage", acclistClaimMilage);
				
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://loyalty-gateway.example:8443/ffp-smile-default/1.0.0/AccountService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, final byte[] response) {
						// The spinner is hidden whatever the outcome.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ivPlane.clearAnimation();
									layoutLoading.setVisibility(View.GONE);
								}
							});
						}
						// A return code of -1 is treated as a failure, and the raw response bytes
						// become the dialog text.
						if (returnCode == -1) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");
									}
								});
							}
						} else {
							String res = new String(response);
							
							try {
								JSONObject data = new JSONObject(res);
								
								// A faultcode in the reply opens the login screen with type 1,
								// clearing the existing task, and no rows are added.
								if (data.has("faultcode")) {
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
			                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}
								else {
									try {
										JSONObject listClaimMilageResponse = data.getJSONObject("listClaimMilageResponse");
										JSONObject claimMileageList = listClaimMilageResponse.getJSONObject("claimMileageList");
										JSONArray claimMilageDetailList = claimMileageList.getJSONArray("claimMilageDetailList");
										// Rows are collected in a separate list and added to the
										// adapter's list only inside the UI-thread runnable.
										final List<ClaimModel> rows = new ArrayList<ClaimModel>();
										for (int i = 0; i < claimMilageDetailList.length(); i++) {
											JSONObject x = claimMilageDetailList.getJSONObject(i);
		
											ClaimModel cm = new ClaimModel();
											cm.setAirlineIataCode(x.getString("airlineIataCode"));
											cm.setId(x.getString("id"));
											cm.setOrigin(x.getString("originAirportIataCode"));
											cm.setDestination(x.getString("destinationAirportIataCode"));
											cm.setStatus(x.getString("retroClaimStatus"));
		
											JSONObject claimDate = x.getJSONObject("claimDate");
											// The date is joined as day-month-year, for example
											// day "5", month "3", year "2014" gives "5-3-2014".
											String cd = claimDate.getString("day") + "-" + claimDate.getString("month") + "-" + claimDate.getString("year");
		
											cm.setClaimDate(cd);
		
											JSONObject flightDate = x.getJSONObject("departureDate");
											String fd = flightDate.getString("day") + "-" + flightDate.getString("month") + "-" + flightDate.getString("year");
		
											cm.setFlightDate(fd);
											cm.setFlightNumber(x.getString("flightNumber"));
		
											rows.add(cm);
										}
										
										JSONObject page = claimMileageList.getJSONObject("page");
										
										int totalRow = Integer.parseInt(page.getString("totalRow"));
										
										// Uses the requested offset, not the field. For example,
										// totalRow 45 with offset 0 and limit 20 gives 45 > 20, so
										// hasNext is set and OFFSET becomes 20. At offset 40, 45 >
										// 60 is false, so paging stops.
										if (totalRow > (offsetInt + limitInt)) {
											hasNext = true;
											OFFSET += LIMIT;
										} else
											hasNext = false;
										
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													list.addAll(rows);
													adapter.notifyDataSetChanged();
												}
											});
										}
									} catch (JSONException e1) {
										// a single claim is sent as an object instead of an array
										JSONObject listClaimMilageResponse = data.getJSONObject("listClaimMilageResponse");
										JSONObject claimMileageList = listClaimMilageResponse.getJSONObject("claimMileageList");
										// If this lookup also fails, the JSONException falls
										// through to the outer catch, which only refreshes the
										// adapter.
										JSONObject claimMilageDetailList = claimMileageList.getJSONObject("claimMilageDetailList");
											
										ClaimModel cm = new ClaimModel();
										cm.setAirlineIataCode(claimMilageDetailList.getString("airlineIataCode"));
										cm.setId(claimMilageDetailList.getString("id"));
										cm.setOrigin(claimMilageDetailList.getString("originAirportIataCode"));
										cm.setDestination(claimMilageDetailList.getString("destinationAirportIataCode"));
										cm.setStatus(claimMilageDetailList.getString("retroClaimStatus"));
										
										JSONObject claimDate = claimMilageDetailList.getJSONObject("claimDate");
										String cd = claimDate.getString("day") + "-" + claimDate.getString("month") + "-" + claimDate.getString("year");
										
										cm.setClaimDate(cd);
										
										JSONObject flightDate = claimMilageDetailList.getJSONObject("departureDate");
										String fd = flightDate.getString("day") + "-" + flightDate.getString("month") + "-" + flightDate.getString("year");
										
										cm.setFlightDate(fd);
										cm.setFlightNumber(claimMilageDetailList.getString("flightNumber"));
										
										JSONObject page = claimMileageList.getJSONObject("page");
										
										int totalRow = Integer.parseInt(page.getString("totalRow"));
										
										// Same paging test as the array branch, applied after a
										// single-row page.
										if (totalRow > (offsetInt + limitInt)) {
											hasNext = true;
											OFFSET += LIMIT;
										} else
											hasNext = false;
										
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													list.add(cm);
													adapter.notifyDataSetChanged();
												}
											});
										}
									}
								}
							} catch (Exception e) {
								// Parse failures and any other exception add nothing and only
								// refresh the adapter.
								e.printStackTrace();
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
								}
							}
						}
						// Posted after the row update in every branch, so the flag clears only
						// once the new rows are queued for the list.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									isOnProgress = false;
								}
							});
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// The queue is a shared instance, so each request re-registers this fragment to
				// receive its footer progress callbacks.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getFragmentManager().findFragmentByTag("ArchDialog") == null) {
			new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity").show(getFragmentManager(), "ArchDialog");
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.claim_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void startProgressBar() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Shows the list footer while the queue has a request running.
					loading.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void stopProgressBar() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loading.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onStart() {
        super.onStart();
        
        // Each time the fragment starts, it sends an analytics screen view named by the
        // claim_missing_miles string.
        String screenName = getActivity().getResources().getString(R.string.claim_missing_miles);

		EasyTracker easyTracker = EasyTracker.getInstance((MilesActivity) getActivity());

		easyTracker.set("&cd", screenName);

		easyTracker.send(MapBuilder.createAppView().build());
    }
	
}
