/*
 * Shows the member's relatives from cached profile entry 7 ("relatives": first and last name,
 * relationship, date of birth) and adds one. Add posts the whole list, the new relative last, to
 * the MemberService in a JSON-encoded SOAP envelope carrying the session ticket number; a reply
 * with status "00" rewrites the cache entry and the list.
 */
package com.dranerel.garudaindonesiaairlines.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.ExpandableHeightListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing changes until the server confirms: the new relative is added to a copy, and only a "00"
 * reply swaps that copy into relatives, the list and cache entry 7.
 */
public class RelativesActivity extends ActionBarActivity implements ProgressBarCallback {
	private Connection conn;
	private Session session;
	private Cache cache;
	
	private ExpandableHeightListView lvRelatives;
	private EditText etFirstName, etLastName, etRelationship, etDateOfBirth;
	private Button btnUpdate;
	private RelativeLayout layoutLoading;
	
	/**
	 * The relatives as cached (plain values), and the lines the list shows for them.
	 */
	private JSONArray relatives;
	private List<String> relativeLines;
	private ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conn = new Connection(getApplicationContext());
		session = new Session(getApplicationContext());
		cache = new Cache(getApplicationContext());
		
		setContentView(R.layout.activity_garudamiles_profile_relatives);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Relatives");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		lvRelatives = (ExpandableHeightListView) findViewById(R.id.lvRelatives);
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etRelationship = (EditText) findViewById(R.id.etRelationship);
		etDateOfBirth = (EditText) findViewById(R.id.etDateOfBirth);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		
		// Starts empty, so a missing cache entry or "relatives" key, which make the reads below
		// throw, still leaves an empty list to show.
		relatives = new JSONArray();
		try {
			JSONObject customerProfile = new JSONObject(cache.getCache(Cache.PROFILE_CODE));
			Object value = customerProfile.get("relatives");
			// A single cached relative can arrive as a bare object; it is put into the fresh array
			// so the rest of the code can index it.
			if (value instanceof JSONArray) {
				relatives = (JSONArray) value;
			} else {
				relatives.put(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		relativeLines = new ArrayList<String>();
		// The adapter holds relativeLines, so showRelatives clears and refills that same list.
		adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_dropdown_item, relativeLines);
		lvRelatives.setAdapter(adapter);
		lvRelatives.setExpanded(true);
		// Runs after the adapter is attached, because it ends by notifying that adapter.
		showRelatives();
		
		etDateOfBirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog(etDateOfBirth);
			}
		});
		// The dialog also opens on focus, since the first tap on an unfocused EditText can give it
		// focus without a click.
		etDateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					dateDialog(etDateOfBirth);
			}
		});
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String first = etFirstName.getText().toString().trim();
				String last = etLastName.getText().toString().trim();
				String relationship = etRelationship.getText().toString().trim();
				String dateof = etDateOfBirth.getText().toString().trim();
				// First name, relationship and date are required and checked in that order; the
				// last name may be empty and is sent as an empty string.
				if (first.length() == 0)
					popUp("Fill the first name please");
				else if (relationship.length() == 0)
					popUp("Fill the relationship please");
				else if (dateof.length() == 0)
					popUp("Pick the date of birth please");
				else
					addRelative(first, last, relationship, dateof);
			}
		});
	}
	
	/**
	 * Builds one line per relative: firstName "Ana", lastName "", relationship "Sister" and day
	 * "05", month "03", year "2010" give "Ana (Sister) 05-03-2010", the trim removing the space
	 * left by the empty last name.
	 */
	private void showRelatives() {
		relativeLines.clear();
		for (int i = 0; i < relatives.length(); i++) {
			JSONObject relative = relatives.optJSONObject(i);
			// Entries that are not objects get no line, so the list can be shorter than relatives.
			if (relative == null) continue;
			JSONObject dateOfBirth = relative.optJSONObject("dateOfBirth");
			String line = (JSONHelper.getString(relative, "firstName") + " " + JSONHelper.getString(relative, "lastName")).trim()
					+ " (" + JSONHelper.getString(relative, "relationship") + ")";
			// Without a dateOfBirth object the line ends at the relationship.
			if (dateOfBirth != null) {
				line += " " + JSONHelper.getString(dateOfBirth, "day") + "-" + JSONHelper.getString(dateOfBirth, "month")
						+ "-" + JSONHelper.getString(dateOfBirth, "year");
			}
			relativeLines.add(line);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Expects the dd-MM-yyyy text dateDialog writes: "05-03-2010" gives day "05", month "03" and
	 * year "2010", kept as strings like the cached values. Text with fewer than three parts makes
	 * the index throw; addRelative's catch takes it, so nothing is sent.
	 */
	private static JSONObject relative(String first, String last, String relationship, String dateof) throws JSONException {
		String split[] = dateof.split("-");
		JSONObject dateOfBirth = new JSONObject();
		dateOfBirth.put("day", split[0]);
		dateOfBirth.put("month", split[1]);
		dateOfBirth.put("year", split[2]);
		JSONObject relative = new JSONObject();
		relative.put("firstName", first);
		relative.put("lastName", last);
		relative.put("relationship", relationship);
		relative.put("dateOfBirth", dateOfBirth);
		return relative;
	}
	
	/**
	 * The request form of a cached value: every leaf becomes {"$": value}.
	 */
	private static Object wrap(Object value) throws JSONException {
		// Walks arrays and objects and wraps only the leaves:
		// {"firstName":"Ana","dateOfBirth":{"day":"05"}} becomes
		// {"firstName":{"$":"Ana"},"dateOfBirth":{"day":{"$":"05"}}}.
		if (value instanceof JSONArray) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				array.put(wrap(((JSONArray) value).get(i)));
			}
			return array;
		}
		if (value instanceof JSONObject) {
			JSONObject object = new JSONObject();
			JSONArray names = ((JSONObject) value).names();
			// names() is null for an empty object, which then comes back as an empty object.
			for (int i = 0; names != null && i < names.length(); i++) {
				object.put(names.getString(i), wrap(((JSONObject) value).get(names.getString(i))));
			}
			return object;
		}
		// Any other value is turned into text first, so a number 5 is sent as {"$":"5"}.
		return Payload.createJSON("$", String.valueOf(value));
	}
	
	private void addRelative(String first, String last, String relationship, String dateof) {
		if (conn.isOnline()) {
			try {
				// The server keeps the list it is sent, so the current relatives go along.
				final JSONArray cached = new JSONArray();
				for (int i = 0; i < relatives.length(); i++) {
					cached.put(relatives.get(i));
				}
				// The new relative goes last, in the plain form the cache uses.
				cached.put(relative(first, last, relationship, dateof));
				
				String content = Assets.readFromAssets(getApplicationContext(), "json/updateProfileRelatives.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject wsseUsernameToken = soapenvEnvelope.getJSONObject("soapenv:Header")
						.getJSONObject("wsse:Security").getJSONObject("wsse:UsernameToken");
				// The ticket number is read from Session when the request is built.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				JSONObject customerProfile = soapenvEnvelope.getJSONObject("soapenv:Body")
						.getJSONObject("mem:updateRelatives").getJSONObject("customerProfile");
				// The request gets a wrapped copy, while cached keeps plain values for the cache
				// and the list.
				customerProfile.put("relatives", wrap(cached));
				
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
								} else if (data.getJSONObject("updateRelativesResponse").getJSONObject("updateResult")
										.getString("status").equalsIgnoreCase("00")) {
									popUp("Profile Updated");
									// relatives and the fields are changed on the UI thread, as in
									// onCreate, so every change to relativeLines and its adapter
									// happens there.
									runOnUiThread(new Runnable() {
										public void run() {
											relatives = cached;
											showRelatives();
											etFirstName.setText("");
											etLastName.setText("");
											etRelationship.setText("");
											etDateOfBirth.setText("");
										}
									});
									
									// The profile is read from the cache again and only
									// "relatives" is replaced, so the other cached fields keep
									// their current values.
									JSONObject customerProfile = new JSONObject(cache.getCache(Cache.PROFILE_CODE));
									customerProfile.put("relatives", cached);
									cache.writeCache(Cache.PROFILE_CODE, customerProfile.toString());
								} else {
									popUp("Fail to update your profile");
								}
							} catch (Exception e) {
								// A reply without the updateRelativesResponse.updateResult.status
								// path ends here with the generic failure message.
								e.printStackTrace();
								popUp("Fail to update your profile");
							}
						}
					}
				});
				
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// The queue is one shared instance, so the callback is set before each request to
				// make this screen the one that shows loading.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	/**
	 * Opens a picker preset from the field's dd-MM-yyyy text, or today when it is empty, and
	 * writes the picked date back in that format.
	 */
	private void dateDialog(final EditText editext) {
		View view = LayoutInflater.from(this).inflate(R.layout.date_picker, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		// Blocking descendant focus keeps the picker's inner fields from taking focus, so they are
		// not typed into.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Button pick = (Button) view.findViewById(R.id.pick_date_button);
		Calendar c = Calendar.getInstance();
		String exist = editext.getText().toString().trim();
		try {
			if (exist.equals("")) {
				datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
			} else {
				String split[] = exist.split("-");
				// DatePicker months start at 0, so "05-03-2010" presets init(2010, 2, 5). Text
				// that does not parse leaves the picker at its default, because the catch below is
				// empty.
				datePicker.init(Integer.parseInt(split[2]), Integer.parseInt(split[1]) - 1, Integer.parseInt(split[0]), null);
			}
		} catch (Exception e) {
		}
		
		final AlertDialog ad = new AlertDialog.Builder(this).setView(view).show();
		
		pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.dismiss();
				String day = Integer.toString(datePicker.getDayOfMonth());
				// The month is 0-based here too: March comes back as 2 and is written as "03"
				// after the +1 and padding.
				String month = Integer.toString(datePicker.getMonth() + 1);
				String year = Integer.toString(datePicker.getYear());
				// Single digits are padded, so day 5 becomes "05", matching the form relative()
				// splits.
				if (day.length() == 1) day = "0" + day;
				if (month.length() == 1) month = "0" + month;
				editext.setText(day + "-" + month + "-" + year);
			}
		});
	}
	
	private void popUp(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RelativesActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.create().show();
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
	
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				btnUpdate.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				btnUpdate.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);
			}
		});
	}
}
