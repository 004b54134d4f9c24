/*
 * Contact centre page (MoreFragment row 4): a GET returns root.country, each country with its
 * cities and each city with the office's address, phone, fax and opening hours, shown through
 * CallCenterAdapter. The reply is kept in cache slot 5 (CALL_CENTER_CODE), which is what the page
 * shows when the device is offline.
 */
package com.dranerel.garudaindonesiaairlines;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.adapter.CallCenterAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.City;
import com.dranerel.garudaindonesiaairlines.model.Country;
import com.dranerel.garudaindonesiaairlines.model.DetailOfficeModel;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the shared ConnectionQueue's ProgressBarCallback, so the queue shows and hides
 * pbCallCenter around the request. onCreate sets up the views, list and adapter before any request
 * is queued, so a reply always finds them ready.
 */
public class ContactCenterActivity extends ActionBarActivity implements ProgressBarCallback
{
	private Connection conn;
	private Cache cache;
	private ListView lvCallCenter;
	private ProgressBar pbCallCenter;
	
	/**
	 * Wrapped by the adapter; refilled in place by showCallCenter.
	 */
	private List<Country> list;
	/**
	 * Wraps list. Whenever list is refilled, this adapter is told through notifyDataSetChanged,
	 * always on the UI thread.
	 */
	private CallCenterAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_center);
		
		// conn is used only for the online check below. cache keeps the last reply that parsed,
		// under CALL_CENTER_CODE.
		conn = new Connection(getApplicationContext());
		cache = new Cache(getApplicationContext());
		
		getSupportActionBar().setTitle("Contact Center");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		lvCallCenter = (ListView) findViewById(R.id.lvCallCenter);
		pbCallCenter = (ProgressBar) findViewById(R.id.pbCallCenter);
		
		list = new ArrayList<Country>();
		adapter = new CallCenterAdapter(getApplicationContext(), list);
		lvCallCenter.setAdapter(adapter);
		
		// Online, the request is queued and the queue drives the progress bar. Offline, no request
		// will ever stop the bar, so it is hidden here before the cached reply is shown.
		if(conn.isOnline())
		{
			getCallCenter();
		}
		else
		{
			pbCallCenter.setVisibility(View.GONE);
			try
			{
				// Any exception, whether from reading the slot or from parsing its text, ends in
				// the offline toast and leaves the list empty.
				showCallCenter(cache.getCache(Cache.CALL_CENTER_CODE));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				toast("This device is not connect to the internet. Please check your internet connectivity");
			}
		}
	}
	
	/**
	 * Parses root.country[] {countryName, cities[] {cityName, detailOffice {address, telp, fax,
	 * opHour}}} into the list and refreshes it on the UI thread.
	 */
	private void showCallCenter(String res) throws JSONException
	{
		// getJSONObject and getJSONArray throw JSONException when a key is missing, so a reply
		// without root, country, cities or detailOffice is rejected as a whole. The text fields go
		// through JSONHelper.getString instead.
		JSONArray countries = new JSONObject(res).getJSONObject("root").getJSONArray("country");
		// Rows are built in a separate list first, so list itself only changes inside the
		// UI-thread runnable below.
		final List<Country> temp = new ArrayList<Country>();
		for(int i = 0; i < countries.length(); i++)
		{
			JSONObject jCountry = countries.getJSONObject(i);
			JSONArray jCities = jCountry.getJSONArray("cities");
			// Sized to the reply, so cities keep the reply's order. An empty cities array gives a
			// zero-length array.
			City[] cities = new City[jCities.length()];
			for(int j = 0; j < jCities.length(); j++)
			{
				JSONObject jCity = jCities.getJSONObject(j);
				JSONObject jOffice = jCity.getJSONObject("detailOffice");
				DetailOfficeModel dom = new DetailOfficeModel();
				dom.setAddress(JSONHelper.getString(jOffice, "address"));
				dom.setTelp(JSONHelper.getString(jOffice, "telp"));
				dom.setFax(JSONHelper.getString(jOffice, "fax"));
				dom.setOpHour(JSONHelper.getString(jOffice, "opHour"));
				cities[j] = new City();
				cities[j].setCityName(JSONHelper.getString(jCity, "cityName"));
				cities[j].setDetailOffice(dom);
			}
			Country country = new Country();
			country.setCountryName(JSONHelper.getString(jCountry, "countryName"));
			country.setCities(cities);
			temp.add(country);
		}
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Clearing and refilling keeps the same list object the adapter was built with.
				// Assigning a new list here would leave the adapter showing the old one.
				list.clear();
				list.addAll(temp);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private void getCallCenter()
	{
		try
		{
			ConnectionEntity ce = new ConnectionEntity(Connection.GET, "https://api.example:8443/garuda-info/1.0.0/CallCenter");
			ce.setHeaders(CommonCons.getJSONHeader());
			ce.setCallback(new ConnectionQueueCallback()
			{
				@Override
				public void processResponse(int returnCode, byte[] response)
				{
					// A return code of -1 means the request failed. Any other code is treated as a
					// body and parsed.
					if(returnCode == -1)
					{
						toast("Connection Problem");
					}
					else
					{
						String res = new String(response);
						try
						{
							// The reply is cached only after showCallCenter has parsed it without
							// an exception, so a reply that fails to parse never replaces the last
							// good one read by the offline path.
							showCallCenter(res);
							cache.writeCache(Cache.CALL_CENTER_CODE, res);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
			
			// The queue is one shared instance. This activity is set as its progress callback
			// before the entry is added, so the bar follows this request.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(this);
			cq.addConnection(ce);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts to the UI thread, so the connection callbacks can call it directly.
	 */
	private void toast(final String message)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Up button closes this page, returning to the screen beneath it.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called by the connection queue, so the visibility change is posted to the UI thread.
	 */
	@Override
	public void startProgressBar()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				pbCallCenter.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void stopProgressBar()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				pbCallCenter.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Sends a screen view on every start, so coming back to the page counts again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set(Fields.SCREEN_NAME, "Contact Center");
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
