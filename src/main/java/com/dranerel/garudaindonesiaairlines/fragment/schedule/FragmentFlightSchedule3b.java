/*
 * Shows the result of a flight schedule search for a one-way or round trip. onCreateView reads the
 * saved search from the session, fills the origin, destination and date fields, and calls
 * getSchedule, which posts a form request through the shared connection queue. The response
 * callback parses the departure and return legs into ScheduleModel lists. On the UI thread it then
 * appends them to the lists behind the two adapters and hides the loading layout. Offline state, a
 * failed request and an unsuccessful reply each end in an ArchDialogFragment message, and onStart
 * reports a screen view to analytics.
 */
package com.dranerel.garudaindonesiaairlines.fragment.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.ScheduleByDateAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.model.ScheduleModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.ExpandableHeightListView;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFlightSchedule3b extends BaseFragment {
	/**
	 * Backing lists shared with depAdapter and retAdapter; the response callback only appends to
	 * them inside runOnUiThread, so the adapters never see a change before notifyDataSetChanged
	 * runs.
	 */
	private List<ScheduleModel> dataDep,dataRet;
	private ScheduleByDateAdapter retAdapter;
	private ScheduleByDateAdapter depAdapter;
	private Connection conn;
	private RelativeLayout layoutLoading;
	private ImageView ivPlane;
	private Session session;
	/**
	 * The saved search, parsed from the session string stored under "schedule"; it holds its own
	 * "schedule" object with origin, destination, dates and the round-trip flag.
	 */
	private JSONObject json;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		setTabIndex(1);
		conn=new Connection(getActivity());
		View v= inflater.inflate(R.layout.fragment_flight_schedule_3_, container, false);
		ivPlane=(ImageView) v.findViewById(R.id.iv_plane);

		Animation anim= AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		ivPlane.startAnimation(anim);
		layoutLoading=(RelativeLayout) v.findViewById(R.id.layoutLoading);
		LinearLayout layoutReturn=(LinearLayout) v.findViewById(R.id.layoutReturn);
		EditText etOrigin=(EditText) v.findViewById(R.id.et_origin);
		EditText etDest=(EditText) v.findViewById(R.id.et_dest);
		ExpandableHeightListView elvDep=(ExpandableHeightListView) v.findViewById(R.id.elvDepart);
		TypefaceTextView textDateDep=(TypefaceTextView) v.findViewById(R.id.textDateDep);
		TypefaceTextView textDateRet=(TypefaceTextView) v.findViewById(R.id.textDateRet);

		// The lists and adapters must exist before getSchedule runs further down, because the
		// response callback writes into these same objects.
		dataDep=new ArrayList<ScheduleModel>();

		depAdapter=new ScheduleByDateAdapter(getActivity(), dataDep);
		elvDep.setAdapter(depAdapter);
		elvDep.setExpanded(true);

		EditText etOriginRet=(EditText) v.findViewById(R.id.et_origin_return);
		EditText etDestRet=(EditText) v.findViewById(R.id.et_dest_return);
		ExpandableHeightListView elvRet=(ExpandableHeightListView) v.findViewById(R.id.elvReturn);

		dataRet=new ArrayList<ScheduleModel>();

		retAdapter=new ScheduleByDateAdapter(getActivity(), dataRet);
		elvRet.setAdapter(retAdapter);
		elvRet.setExpanded(true);

		// An empty default makes the JSONObject constructor throw, which is caught and printed,
		// leaving json unset.
		session=new Session(getActivity());
		String sess=session.getSessionString("schedule", "");
		try {
			json=new JSONObject(sess);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			JSONObject schedule=json.getJSONObject("schedule");
			JSONObject origin=schedule.getJSONObject("origin");
			JSONObject destination=schedule.getJSONObject("destination");

			etOrigin.setText(origin.getString("cityName"));
			etDest.setText(destination.getString("cityName"));

			// The return leg flies the same route backwards, so the origin and destination city
			// names are swapped for its fields.
			etOriginRet.setText(destination.getString("cityName"));
			etDestRet.setText(origin.getString("cityName"));

			// The stored date's three dash-separated fields are reversed for the request, so
			// "05-03-2015" is sent as "2015-03-05".
			String[] splits=schedule.getString("dateDep").split("-");
			String dateDep=splits[2]+"-"+splits[1]+"-"+splits[0];
			// A one-way search still sends a return date, so it defaults to the departure date.
			String dateRet=dateDep;
			String trip="o";
			// Trip type "r" is sent when isRoundTrip is true and "o" otherwise; only a round trip
			// keeps the return section visible and fills its date label.
			if (schedule.getBoolean("isRoundTrip")) {
				trip="r";
				String[] splits2=schedule.getString("dateRet").split("-");
				dateRet=splits2[2]+"-"+splits2[1]+"-"+splits2[0];
				// The label keeps the first and last fields and passes the middle number minus one
				// to DateUtils.getMonthOfYear, so "05-03-2015" passes 2.
				textDateRet.setText(splits2[0]+" "+DateUtils.getMonthOfYear(Integer.parseInt(splits2[1])-1)+" "+splits2[2]);
			}else {
				layoutReturn.setVisibility(View.GONE);
			}

			getSchedule(origin.getString("code"), destination.getString("code"),trip,dateDep,dateRet);

			textDateDep.setText(splits[0]+" "+DateUtils.getMonthOfYear(Integer.parseInt(splits[1])-1)+" "+splits[2]);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		return v;
	}


	private void getSchedule(String origin,String dest,String tripType,String depDate,String retDate){

		if (conn.isOnline()) {
			try {
				// Builds a form-encoded POST body in which every key is nested under
				// Pss_Mweb_Schedule and each value is appended as given.
				String content="Pss_Mweb_Schedule[action]=Pss_Mweb_Schedule";
				content+="&Pss_Mweb_Schedule[origin]="+origin;
				content+="&Pss_Mweb_Schedule[dest]="+dest;
				content+="&Pss_Mweb_Schedule[tripType]="+tripType;
				content+="&Pss_Mweb_Schedule[depDate]="+depDate;
				content+="&Pss_Mweb_Schedule[retDate]="+retDate;

				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://flightapi.example:8443/ags-proxy/1.0.0/ScheduleByDate", content);

				ce.setHeaders(CommonCons.getHeaderForm());
				// The callback can run after the fragment has been detached, so every UI change
				// first checks getActivity for null and is posted with runOnUiThread.
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, final byte[] response) {
						// here you process the response, 
						// this method is called when the connection is completed
						if (returnCode==-1) {
							if (getActivity()!=null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ivPlane.clearAnimation();
                                        layoutLoading.setVisibility(View.GONE);
                                        ArchDialogFragment av=new ArchDialogFragment(getActivity(),new String(response));
                                        av.show(getFragmentManager(), "ArchDialog");
                                    }
                                });
                            }
						}else {
							String res=new String(response);
							try {
								JSONObject data=new JSONObject(res);
								// A reply whose success flag is false gets the generic "Connection
								// Problem" dialog instead of any rows.
								if (data.getBoolean("success")) {
									JSONObject Pss_Mweb_Schedule=data.getJSONObject("Pss_Mweb_Schedule");

									JSONArray departure=Pss_Mweb_Schedule.getJSONArray("departure");

									// counter numbers the rows that carry their own "from" value,
									// starting at 1, and lastTo remembers the previous row's
									// destination.
									int counter=1;
									String lastTo="";
									final List<ScheduleModel> newDep=new ArrayList<ScheduleModel>();
									final List<ScheduleModel> newRet=new ArrayList<ScheduleModel>();

									for (int i = 0; i < departure.length(); i++) {
										JSONObject obj=departure.getJSONObject(i);

										ScheduleModel sm=new ScheduleModel();

										// An empty "from" marks a row that continues the previous
										// leg. It takes lastTo as its origin and gets no order
										// number. For example, the rows CGK to DPS and then "" to
										// LOP give DPS to LOP for the second row, with order 1
										// only on the first. If the first row's "from" is empty,
										// its origin stays empty.
										if (obj.getString("from").equalsIgnoreCase("")) {
											sm.setFrom(lastTo);
										}else {
											sm.setOrder(counter);
											sm.setFrom(obj.getString("from"));
											counter++;
										}

										sm.setNumber(obj.getInt("number"));

										sm.setTo(obj.getString("to"));
										lastTo=obj.getString("to");
										sm.setDepartureTime(obj.getString("departure_time"));
										sm.setArrivalTime(obj.getString("arrival_time"));
										sm.setFlightNumber(obj.getString("flight_number"));

										sm.setNumberOfStop(obj.getString("number_of_stop"));
										sm.setTypeOfAirCraft(obj.getString("type_of_aircraft"));


										// Rows are collected off the UI thread in a separate list;
										// they are added to the list the adapter holds, and the
										// adapter is told, in the runOnUiThread block below.
										newDep.add(sm);
									}

									// Both trackers are reset so the return list numbers its rows
									// from 1 again and does not chain from the last departure
									// destination.
									lastTo="";
									counter=1;
									// getJSONArray throws if the reply has no "return" array,
									// which sends even a one-way reply to the catch below without
									// adding any rows.
									JSONArray ret=Pss_Mweb_Schedule.getJSONArray("return");
									for (int i = 0; i < ret.length(); i++) {
										JSONObject obj=ret.getJSONObject(i);

										ScheduleModel sm=new ScheduleModel();

										if (obj.getString("from").equalsIgnoreCase("")) {
											sm.setFrom(lastTo);
										}else {
											sm.setOrder(counter);
											sm.setFrom(obj.getString("from"));
											counter++;
										}

										sm.setNumber(obj.getInt("number"));

										sm.setTo(obj.getString("to"));
										lastTo=obj.getString("to");
										sm.setDepartureTime(obj.getString("departure_time"));
										sm.setArrivalTime(obj.getString("arrival_time"));
										sm.setFlightNumber(obj.getString("flight_number"));

										sm.setNumberOfStop(obj.getString("number_of_stop"));
										sm.setTypeOfAirCraft(obj.getString("type_of_aircraft"));


										newRet.add(sm);
									}


									if (getActivity()!=null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dataDep.addAll(newDep);
                                                dataRet.addAll(newRet);
                                                depAdapter.notifyDataSetChanged();
                                                retAdapter.notifyDataSetChanged();
                                                layoutLoading.setVisibility(View.GONE);
                                            }
                                        });
                                    }
								}else {
									if (getActivity()!=null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                layoutLoading.setVisibility(View.GONE);

                                                ArchDialogFragment av=new ArchDialogFragment(getActivity(),"Connection Problem");
                                                av.show(getFragmentManager(), "ArchDialog");
                                            }
                                        });
                                    }
								}
							} catch (Exception e) {
								if (getActivity()!=null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            layoutLoading.setVisibility(View.GONE);
                                        }
                                    });
                                }
								e.printStackTrace();
							}
						}
					}


				});
				// The queue is a single instance obtained through getInstance; adding the entity
				// hands the request to it, and the callback above handles the reply.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(null);
				cq.addConnection(ce);
			} catch(Exception xcp) {
				xcp.printStackTrace();
			}
		}else {
			// When offline no request is made, and the loading layout and rotating plane are
			// cleared before the dialog shows.
			ivPlane.clearAnimation();
			layoutLoading.setVisibility(View.GONE);
			ArchDialogFragment av=new ArchDialogFragment(getActivity(),"This device is not connect to the internet. Please check your internet connectivity");
			av.show(getFragmentManager(), "ArchDialog");
		}
	}




	@Override
	public void onStart() {
		super.onStart();
		// "&cd" is the screen name field of this analytics library; it is set before the app view
		// hit is built so that the hit carries the name.
		String screenName = getActivity().getResources().getString(R.string.flightschedule3b);
		// The cast requires the host activity to be a ContentActivity, otherwise onStart throws
		// ClassCastException.
		EasyTracker easyTracker = EasyTracker.getInstance((ContentActivity)getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}

}
