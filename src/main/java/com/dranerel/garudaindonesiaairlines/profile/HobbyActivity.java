/*
 * Lets a member tick their hobbies and interests. The choices come from the enrolment catalog
 * (listInterest.interestValues, as on registration step 1); the member's current ones are read
 * from cached profile entry 7 ("interests"). Update posts them to the MemberService in the shape
 * registration sends (one interest with id "1" and name "Hobby" holding the ticked values) and, on
 * status "00", rewrites the cache entry.
 */
package com.dranerel.garudaindonesiaairlines.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.HobbyAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.manager.EnrollmentManager;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.HobbyModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;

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

/**
 * Its ProgressBarCallback methods are called by the ConnectionQueue during an update and also
 * directly by getEnrollmentData around the catalog load.
 */
public class HobbyActivity extends ActionBarActivity implements ProgressBarCallback {
	private Connection conn;
	private Session session;
	private Cache cache;
	
	private ListView lvHobby;
	private Button btnUpdate;
	
	/**
	 * The adapter holds this same list, so it is cleared and refilled in place; a new list object
	 * would leave the adapter showing the old one.
	 */
	private List<HobbyModel> hobbyList;
	private HobbyAdapter adapter;
	/**
	 * Ids of the member's current interest values, read from cache entry 7.
	 */
	private List<String> checkedIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conn = new Connection(getApplicationContext());
		session = new Session(getApplicationContext());
		cache = new Cache(getApplicationContext());
		
		setContentView(R.layout.activity_garudamiles_profile_hobby);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Hobby & Interest");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		lvHobby = (ListView) findViewById(R.id.lvHobby);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		
		hobbyList = new ArrayList<HobbyModel>();
		adapter = new HobbyAdapter(getApplicationContext(), hobbyList);
		lvHobby.setAdapter(adapter);
		lvHobby.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap only flips the model's flag and redraws; nothing is sent until Update.
				hobbyList.get(position).setChecked(!hobbyList.get(position).isChecked());
				adapter.notifyDataSetChanged();
			}
		});
		
		// Filled before getEnrollmentData runs, because onLoaded ticks catalog rows by looking
		// their ids up here.
		checkedIds = new ArrayList<String>();
		try {
			// Any failure here, such as no cached profile or no "interests" key, leaves checkedIds
			// empty, so every row starts unticked.
			JSONObject customerProfile = new JSONObject(cache.getCache(Cache.PROFILE_CODE));
			// asArray lets a single value cached as a bare object, like {"id":"3"}, be read as a
			// one-element array.
			JSONArray interestValues = asArray(customerProfile.getJSONObject("interests").get("interestValues"));
			for (int i = 0; i < interestValues.length(); i++) {
				checkedIds.add(JSONHelper.getString(interestValues.getJSONObject(i), "id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateHobby();
			}
		});
		
		// Called last in onCreate, so checkedIds and the button listener are ready before the
		// catalog arrives.
		getEnrollmentData();
	}
	
	/**
	 * A single value may arrive as an object instead of a one-element array.
	 */
	private static JSONArray asArray(Object value) {
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		JSONArray array = new JSONArray();
		array.put(value);
		return array;
	}
	
	private void getEnrollmentData() {
		if (conn.isOnline()) {
			// The catalog load does not go through ConnectionQueue, so the list and button are
			// locked here and unlocked in both listener methods.
			startProgressBar();
			EnrollmentManager.getInstance(getApplicationContext()).getEnrollmentCatalog(new JsonCacheManagerListener() {
				
				@Override
				public void onLoaded(JSONObject jsonObject) {
					// Unlocks before parsing, so a malformed catalog still leaves the screen
					// usable with the list it already had.
					stopProgressBar();
					try {
						JSONArray interestValues = jsonObject.getJSONObject("getEnrollmentCatalogDataResponse")
								.getJSONObject("enrollmentCatalogData").getJSONObject("listInterest").getJSONArray("interestValues");
						final List<HobbyModel> temp = new ArrayList<HobbyModel>();
						for (int i = 0; i < interestValues.length(); i++) {
							JSONObject obj = interestValues.getJSONObject(i);
							HobbyModel hm = new HobbyModel();
							hm.setId(obj.getString("id"));
							hm.setTitle(obj.getString("name"));
							// Matching is by id string: a catalog row with id "3" starts ticked
							// when cache entry 7 held a value with id "3".
							hm.setChecked(checkedIds.contains(hm.getId()));
							temp.add(hm);
						}
						// Rows are built into temp first and swapped in on the UI thread, so the
						// adapter's list is changed only there.
						runOnUiThread(new Runnable() {
							public void run() {
								hobbyList.clear();
								hobbyList.addAll(temp);
								adapter.notifyDataSetChanged();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailed(String messge) {
					// The list stays as it was, empty on the first load, which updateHobby later
					// refuses.
					stopProgressBar();
				}
			});
		} else {
			// Offline, the catalog is not requested and the list stays empty.
			toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	private void updateHobby() {
		// An empty list means the catalog never loaded; an update then would post no values, so it
		// is refused first.
		if (hobbyList.isEmpty()) {
			popUp("Hobby list is not available. Please try again later");
			return;
		}
		if (conn.isOnline()) {
			try {
				// Sent values are {"$"}-wrapped; the cache keeps the plain values like the
				// profile reply.
				JSONArray sentValues = new JSONArray();
				// Final so the callback can keep it; it is written to the cache only after the
				// server replies "00".
				final JSONArray cachedValues = new JSONArray();
				// Only ticked rows are sent and cached, in catalog order; with nothing ticked an
				// empty interestValues array is sent.
				for (HobbyModel hm : hobbyList) {
					if (hm.isChecked()) {
						JSONObject value = new JSONObject();
						value.put("id", Payload.createJSON("$", hm.getId()));
						value.put("name", Payload.createJSON("$", hm.getTitle()));
						sentValues.put(value);
						
						JSONObject cached = new JSONObject();
						cached.put("id", hm.getId());
						cached.put("name", hm.getTitle());
						cachedValues.put(cached);
					}
				}
				JSONObject interest = new JSONObject();
				interest.put("id", Payload.createJSON("$", "1"));
				interest.put("name", Payload.createJSON("$", "Hobby"));
				interest.put("interestValues", sentValues);
				
				// The template supplies the rest of the envelope; only the username token and
				// customerProfile.interests are filled in, the latter replacing whatever the
				// template held.
				String content = Assets.readFromAssets(getApplicationContext(), "json/updateProfileHobby.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject wsseUsernameToken = soapenvEnvelope.getJSONObject("soapenv:Header")
						.getJSONObject("wsse:Security").getJSONObject("wsse:UsernameToken");
				// The ticket number is read from Session when the request is built.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				JSONObject customerProfile = soapenvEnvelope.getJSONObject("soapenv:Body")
						.getJSONObject("mem:updateInterest").getJSONObject("customerProfile");
				customerProfile.put("interests", interest);
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/MemberService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A returnCode of -1 is handled as a connection failure without reading
						// the body.
						if (returnCode == -1) {
							popUp("Connection Problem");
						} else {
							try {
								JSONObject data = new JSONObject(new String(response));
								// A fault reply opens LoginActivity with CLEAR_TOP, which finishes
								// the activities above one already in the task.
								if (data.has("faultcode")) {
									Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else if (data.getJSONObject("updateInterestResponse").getJSONObject("updateResult")
										.getString("status").equalsIgnoreCase("00")) {
									popUp("Profile Updated");
									
									// The profile is read from the cache again at reply time and
									// only "interests" is replaced, so the other fields keep their
									// current cached values.
									JSONObject customerProfile = new JSONObject(cache.getCache(Cache.PROFILE_CODE));
									JSONObject interests = new JSONObject();
									interests.put("id", "1");
									interests.put("name", "Hobby");
									interests.put("interestValues", cachedValues);
									customerProfile.put("interests", interests);
									cache.writeCache(Cache.PROFILE_CODE, customerProfile.toString());
								} else {
									popUp("Fail to update your profile");
								}
							} catch (Exception e) {
								// A reply without the updateInterestResponse.updateResult.status
								// path ends here with the generic failure message.
								e.printStackTrace();
								popUp("Fail to update your profile");
							}
						}
					}
				});
				
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// The queue is one shared instance, so the callback is set before each request to
				// make this screen the one that locks.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	private void popUp(final String message) {
		// Posts through runOnUiThread so the response callback can call it whatever thread the
		// queue uses.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HobbyActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.create().show();
			}
		});
	}
	
	private void toast(final String message) {
		// Used only for the offline notice when the catalog cannot be requested.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes this activity; the item still goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The list and the button are locked while a request runs.
	 */
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				btnUpdate.setEnabled(false);
				lvHobby.setEnabled(false);
			}
		});
	}
	
	@Override
	public void stopProgressBar() {
		// Re-enables both, whether the run was the catalog load or a queued update.
		runOnUiThread(new Runnable() {
			public void run() {
				btnUpdate.setEnabled(true);
				lvHobby.setEnabled(true);
			}
		});
	}
}
