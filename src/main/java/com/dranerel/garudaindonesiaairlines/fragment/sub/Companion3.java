/*
 * Shows airport information for one flight segment as a fragment, switching between the departure
 * and arrival airport. onCreateView reads the booking JSON and selected date from the arguments
 * and picks the matching segment. It starts two static-map downloads through retrieveImage, and
 * wires the toggle, directions and tab buttons. The map1/map2 caches and the type field are shared
 * between the download callbacks and the toggle. A callback that finishes late fills its cache,
 * and the image is shown the next time that side is selected.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

import id.co.asyst.mobile.android.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.RetrieveImageCallback;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.view.ResizableImageView;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Companion3 extends BaseFragment{
	private Session session;

	/**
	 * Cached static-map bitmaps for the departure (map1) and arrival (map2) airports; each stays
	 * null until its download returns a decodable image.
	 */
	private Bitmap map1, map2;
	/**
	 * Which airport is on screen: 0 is departure; the toggle only ever sets 0 or 1, but the
	 * initial value comes straight from the "type" argument.
	 */
	private int type = 0;

	public Companion3() {
	}

	/**
	 * Both parameters are ignored; all input arrives later through setArguments.
	 */
	public Companion3(Context context, ViewGroup container) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, 
			Bundle savedInstanceState) {
		// Everything below sits in one try block, so a missing argument or a JSON or date parse
		// error returns the inflated view with no listeners attached at all.
		super.setTabIndex(3);
		session = new Session(getActivity());
		View view = inflater.inflate(R.layout.fragment_companion_3_airport_info, container, false);

		RelativeLayout companion1 = (RelativeLayout)view.findViewById(R.id.companion_1);
		RelativeLayout companion2 = (RelativeLayout)view.findViewById(R.id.companion_2);
		RelativeLayout companion4 = (RelativeLayout)view.findViewById(R.id.companion_4);

		final TypefaceTextView textDepArr = (TypefaceTextView)view.findViewById(R.id.textDepArr);
		final TypefaceTextView textAirport = (TypefaceTextView)view.findViewById(R.id.textAirport);
		final ImageView switcher = (ImageView)view.findViewById(R.id.switcher);
		
		final ResizableImageView ivMap = (ResizableImageView)view.findViewById(R.id.ivMap); 
		RelativeLayout btnGetDirection = (RelativeLayout)view.findViewById(R.id.btnGetDirection);
		
		final Bundle extras = getArguments();
	
		try{
			if (extras != null){
				JSONObject joParam = new JSONObject(extras.getString("param"));
				JSONObject joBookStatus = joParam.getJSONObject("bookstatus");
				JSONArray jaFlightSegmen = joBookStatus.getJSONArray("flightsegmen");
				
				// The selected date uses the device default locale, while each segment is parsed
				// with English month names; a segment matches only when both resolve to the same
				// instant, down to the minute.
				Date strDate = new SimpleDateFormat("dd MMM yyyy HH:mm").parse(extras.getString("date"));
				Date strDate2 = new Date();
				// pick the segment whose departure matches the selected date, first one otherwise
				int flight = 0;
				for (int i=0;i<jaFlightSegmen.length();i++){
					JSONObject joFlight = jaFlightSegmen.getJSONObject(i);
					JSONObject joDept2 = joFlight.getJSONObject("departure");
					
					// The segment's time and date strings are joined time first, which is why the
					// pattern puts HH:mm before dd-MMM-yy.
					strDate2 = new SimpleDateFormat("HH:mmdd-MMM-yy", Locale.ENGLISH).parse(joDept2.getString("time")+joDept2.getString("date"));
					if ((strDate2.compareTo(strDate) == 0)){
						flight = i;
						break;
					}
				}
				// If no segment matched, or the array is empty, flight stays 0; an empty array
				// then throws here and the catch below ends setup.
				JSONObject joFlight = jaFlightSegmen.getJSONObject(flight);
				final JSONObject joDept = joFlight.getJSONObject("departure");
				final JSONObject joRet = joFlight.getJSONObject("arrival");
					
				type = extras.getInt("type");
				// Any nonzero type takes the arrival branch, and a cached map is shown only if a
				// download already finished.
				if (type == 0){
					switcher.setImageResource(R.drawable.switcher_1);
			        textDepArr.setText("Departure");
			        textAirport.setText(joDept.getString("city_name"));
			        if (map1 != null){
			        	ivMap.setImageBitmap(map1);
			        }
				}else{
					switcher.setImageResource(R.drawable.switcher_2);
			        textDepArr.setText("Arrival");
			        textAirport.setText(joRet.getString("city_name"));
			        if (map2 != null){
			        	ivMap.setImageBitmap(map2);
			        }
				}
				
				// The callback may run off the UI thread, so the bitmap is cached first and the
				// view is updated only through runOnUiThread while the fragment is still attached.
				// The image is applied only if departure is still selected, since the user may
				// have toggled meanwhile.
				retrieveImage(new RetrieveImageCallback() {
					@Override
					public void imageDownloaded(final Bitmap bitmap) {
						if (bitmap != null){
							map1 = bitmap;
							if (getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (type == 0) ivMap.setImageBitmap(bitmap);
									}
								});
							}
						}
					}
				}, "https://maps.googleapis.com/maps/api/staticmap?zoom=13&size=600x300&maptype=roadmap&markers=color:blue%7Clabel:%7C"+joDept.getString("latitude")+","+joDept.getString("longitude"));
				
				// The arrival download mirrors the departure one, but it updates the view only
				// when type is exactly 1.
				retrieveImage(new RetrieveImageCallback() {
					@Override
					public void imageDownloaded(final Bitmap bitmap) {
						if (bitmap != null){
							map2 = bitmap;
							if (getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (type == 1) ivMap.setImageBitmap(bitmap);
									}
								});
							}
						}
					}
				}, "https://maps.googleapis.com/maps/api/staticmap?zoom=13&size=600x300&maptype=roadmap&markers=color:blue%7Clabel:%7C"+joRet.getString("latitude")+","+joRet.getString("longitude"));
				
				switcher.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Logger.log("wawaw "+type);
						try {
							// Flips type between 0 and 1 and shows the cached map for the new
							// side. If that map has not loaded yet, the previous side's image
							// stays visible until its callback fires.
							if (type == 1){
								type = 0;
								switcher.setImageResource(R.drawable.switcher_1);
						        textDepArr.setText("Departure");
						        textAirport.setText(joDept.getString("city_name"));
						        if (map1 != null){
						        	ivMap.setImageBitmap(map1);
						        }
							}else{
								type = 1;
								switcher.setImageResource(R.drawable.switcher_2);
						        textDepArr.setText("Arrival");
						        textAirport.setText(joRet.getString("city_name"));
						        if (map2 != null){
						        	ivMap.setImageBitmap(map2);
						        }
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				btnGetDirection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							// First tries to launch the named Maps activity explicitly. If that
							// throws, for example because that app is absent, the inner catch
							// rebuilds the same directions URI as a plain VIEW intent so the
							// system can choose a handler.
							try 
							{ 
								String uri = "";
								if (type == 0){
									uri = "http://maps.google.com/maps?daddr="+joDept.getString("latitude")+","+joDept.getString("longitude");
								}else{
									uri = "http://maps.google.com/maps?daddr="+joRet.getString("latitude")+","+joRet.getString("longitude");
								}
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)); 
								intent.setClassName("com.google.android.apps.maps", 
										"com.google.android.maps.MapsActivity"); 
								getActivity().startActivity(intent); 
							} 
							catch (Exception e) 
							{
								// Google Maps app not available, let the system pick a handler
								try {
									String uri = "";
									if (type == 0){
										uri = "http://maps.google.com/maps?daddr="+joDept.getString("latitude")+","+joDept.getString("longitude");
									}else{
										uri = "http://maps.google.com/maps?daddr="+joRet.getString("latitude")+","+joRet.getString("longitude");
									}
									Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
										Uri.parse(uri)); 
									getActivity().startActivity(intent); 
								} catch (Exception e1) {

									e1.printStackTrace();
								}
								e.printStackTrace();
							} 
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				});

				companion1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the whole back stack before showing the first tab, so Back from
						// there does not return here. A signed-in session gets Companion1i and any
						// other gets Companion1.
						getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						if(session.is_login()){
							Companion1i companion1i = new Companion1i(getActivity(), container);
							// extras is this fragment's own argument Bundle passed on as-is, so
							// writing "source" also changes it for this fragment. Re-putting
							// "date" stores the value already there.
							extras.putString("source", "companion3");
							extras.putString("date", extras.getString("date"));
							companion1i.setArguments(extras);
							// The container given to onCreateView must be a FrameLayout; its id is
							// the slot every tab replaces.
							fragmentTransaction.replace(((FrameLayout)container).getId(), companion1i);
						}
						else{
							Companion1 companion1 = new Companion1(getActivity(), container);
							extras.putString("source", "companion3");
							extras.putString("date", extras.getString("date"));
							companion1.setArguments(extras);
							fragmentTransaction.replace(((FrameLayout)container).getId(), companion1);
						}
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						fragmentTransaction.addToBackStack("companion2");
						fragmentTransaction.commit();

					}
				});

				companion2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Companion2 companion2 = new Companion2(getActivity(), container);
						extras.putString("source", "companion3");
						extras.putString("date", extras.getString("date"));
						companion2.setArguments(extras);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.replace(((FrameLayout)container).getId(), companion2);
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						fragmentTransaction.addToBackStack("companion3");
						fragmentTransaction.commit();

					}
				});

				companion4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Companion4 companion4 = new Companion4(getActivity(), container);
						extras.putString("source", "companion3");
						extras.putString("date", extras.getString("date"));
						companion4.setArguments(extras);
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.replace(((FrameLayout)container).getId(), companion4);
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						fragmentTransaction.addToBackStack("companion3");
						fragmentTransaction.commit();

					}
				});
			
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// session is created in onCreateView, which the fragment lifecycle runs before onResume.
		session.createSessionBoolean("isFirst", false);
	}

	private void retrieveImage(final RetrieveImageCallback callback, String fullpath){
		try{
			// Resources are captured now so the response callback never calls getResources after
			// the fragment may have been detached.
			final Resources resources = getResources();
			ConnectionEntity ce = new ConnectionEntity("GET", fullpath);

			Hashtable<String, String> details = new Hashtable<String, String>();
			// The no-cache header asks for a fresh image rather than a cached response.
			details.put("Cache-Control", "no-cache");
			ce.setHeaders(details);

			ce.setCallback(new ConnectionQueueCallback() {
				@Override
				public void processResponse(int returnCode, byte[] image) {
					// A return code of -1 means the callback is never invoked, so the caller's
					// cache stays null. decodeByteArray can also yield null for undecodable bytes,
					// which the callers' null checks then skip.
					if (returnCode != -1){
						Bitmap bitmap = null;
						if (image.length == 0){
							// empty response, fall back to the app logo
							bitmap = BitmapFactory.decodeResource(resources, R.drawable.logo, BitmapUtils.getOptions());
						}else{
							bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, BitmapUtils.getOptions());
						}

						callback.imageDownloaded(bitmap);
					}
				}
			});

			ConnectionQueue cq = ConnectionQueue.getInstance();
			// The request goes onto the shared ConnectionQueue singleton, and processResponse is
			// called when it completes.
			cq.addConnection(ce);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
    public void onStart() {
        super.onStart();

	    String screenName = getActivity().getResources().getString(R.string.my_flight_companion_airport_info);
	    final EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        // Sets the screen name as a custom dimension before sending the app-view hit, so the hit
        // is recorded under that name.
        easyTracker.set("&cd", screenName);
        easyTracker.send(MapBuilder.createAppView().build());
    }
}
