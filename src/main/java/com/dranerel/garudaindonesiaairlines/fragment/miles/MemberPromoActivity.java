/*
 * Shows the member's promotions in a list. onCreate binds an adapter to a list the activity owns,
 * then getMemberPromo, only when online, fills a SOAP-shaped JSON template from assets with the
 * session's ticketNumber and posts it. On success it refills the list and refreshes the adapter on
 * the UI thread, while a faultcode reply sends the user to LoginActivity in a cleared task. The
 * activity also acts as the queue's progress callback, turning the title-bar spinner on and off.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.MemberPromoAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.MemberPromoModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberPromoActivity extends ActionBarActivity implements ProgressBarCallback {

	private Session session;
	private Connection conn;
	/**
	 * The same list object is handed to MemberPromoAdapter; the response callback edits it in
	 * place and notifyDataSetChanged then makes the adapter re-read it.
	 */
	private List<MemberPromoModel> list;
	private MemberPromoAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, which is why it comes ahead
		// of super.onCreate and setContentView; the indicator stays hidden until a progress call
		// turns it on.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_promo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Member Promo");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		session = new Session(getApplicationContext());
		conn = new Connection(getApplicationContext());
		ListView ehlv = (ListView) findViewById(R.id.ehlvPromo);
		list = new ArrayList<MemberPromoModel>();
		adapter = new MemberPromoAdapter(getApplicationContext(), list);
		ehlv.setAdapter(adapter);
		
		getMemberPromo();
	}

	private void getMemberPromo(){
		// When offline, no request is made and the list stays empty.
		if(conn.isOnline()){
			try{
				String content = Assets.readFromAssets(getApplicationContext(),"json/memberPromo.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				// Only the username node of the template changes, and the chain of puts below
				// stores each edited object back under its parent key.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://mobilo.example:8443/ffp-smile-default/1.0.0/PromotionService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int RETURN_CODE, byte[] response) {
						if(RETURN_CODE != -1){
							String res = new String(response);
							Logger.log("res=>"+res);
							try {
								JSONObject data = new JSONObject(res);
								if(!data.has("faultcode")){
									// The list is cleared only after a reply without faultcode, so
									// the previous entries stay if a fault reply arrives.
									list.clear();
									JSONObject listPromotionHeaderResponse = data.getJSONObject("listPromotionHeaderResponse");
									JSONArray promotions = new JSONArray();
									// promotions may arrive as a single object or as an array;
									// optJSONObject is non-null only for the object form, which is
									// wrapped in a one-element array so the same loop handles
									// both.
									if(listPromotionHeaderResponse.optJSONObject("promotions")!=null) {
										JSONObject promotion = listPromotionHeaderResponse.getJSONObject("promotions");
										promotions.put(promotion);
									}else {
										promotions = listPromotionHeaderResponse.getJSONArray("promotions");
									}
									final List<MemberPromoModel> rows = new ArrayList<MemberPromoModel>();
									for (int i = 0; i < promotions.length(); i++) {
										MemberPromoModel mpm = new MemberPromoModel();
										mpm.setPromotionHeaderId(promotions.getJSONObject(i).getString("promotionHeaderId"));
										mpm.setDesc(promotions.getJSONObject(i).getString("fullDescription"));
										JSONObject endDate = promotions.getJSONObject(i).getJSONObject("endDate");
										// Dates are joined as day-month-year from the reply's
										// fields as given, with no padding added.
										mpm.setDateEnd(endDate.getString("day")+"-"+endDate.getString("month")+"-"+endDate.getString("year"));
										JSONObject startDate = promotions.getJSONObject(i).getJSONObject("startDate");
										mpm.setDateStart(startDate.getString("day")+"-"+startDate.getString("month")+"-"+startDate.getString("year"));
										mpm.setName(promotions.getJSONObject(i).getString("name"));
										rows.add(mpm);
									}
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											list.addAll(rows);
											adapter.notifyDataSetChanged();
										}
									});
								}else{
									// Passes type 1 to LoginActivity, and the flags start it in a
									// new task while clearing the current one, so pressing back
									// does not return to this screen.
									Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("type", 1);
									intent.putExtras(bundle);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}
							} catch (Exception e) {
								e.printStackTrace();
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
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up button simply finishes this activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void startProgressBar() {
		// Both progress methods post their work to the UI thread, so the queue may call them from
		// any thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(true);
			}
		});
	}

	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}
	
	@Override
	public void onStart() {
		// On every start, the screen name is set before the app-view hit is sent, so the hit is
		// recorded under that name.
		super.onStart();
		String screenName = getResources().getString(R.string.member_promo);
		EasyTracker easyTracker = EasyTracker.getInstance(this); 
		easyTracker.set("&cd",screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
