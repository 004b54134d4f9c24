/*
 * Shows in-flight information for one flight segment: its flight number, a fixed class label and
 * five image buttons that each open a web page in InAppBrowserActivity. The segment is chosen the
 * same way as on the airport screen, by matching the selected date against each segment's
 * departure. Only the parsing sits in the try block, so the tab buttons are wired whenever
 * arguments exist, even if the JSON or a date fails to parse. Tab navigation hands the same
 * argument Bundle on to the next fragment after setting "source".
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.fragment.BaseFragment;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.architania.archlib.view.ResizableImageView;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Companion4 extends BaseFragment{
	private Session session;
	
	public Companion4() {
	}

	/**
	 * Both parameters are ignored; input comes only through setArguments.
	 */
	public Companion4(Context context, ViewGroup container) {
	}

	@Override
	public void onResume(){
		super.onResume();
		// session is assigned in onCreateView, which always runs before onResume in the fragment
		// lifecycle.
		session.createSessionBoolean("isFirst", false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, 
			Bundle savedInstanceState) {
		super.setTabIndex(3);
		session = new Session(getActivity());
		View view = inflater.inflate(R.layout.fragment_companion_4_inflight_info, container, false);
		
		RelativeLayout companion1 = (RelativeLayout)view.findViewById(R.id.companion_1);
		RelativeLayout companion2 = (RelativeLayout)view.findViewById(R.id.companion_2);
		RelativeLayout companion3 = (RelativeLayout)view.findViewById(R.id.companion_3);

		TypefaceTextView textFlightNumb = (TypefaceTextView)view.findViewById(R.id.textFlightNumb);
		TypefaceTextView textClass = (TypefaceTextView)view.findViewById(R.id.textClass);
		ResizableImageView entertainment = (ResizableImageView)view.findViewById(R.id.entertainment);
		ResizableImageView fnb = (ResizableImageView)view.findViewById(R.id.fnb);
		ResizableImageView internet = (ResizableImageView)view.findViewById(R.id.internet);
		ResizableImageView purchase = (ResizableImageView)view.findViewById(R.id.purchase);
		ResizableImageView safety = (ResizableImageView)view.findViewById(R.id.safety);
		
		// Each button passes code 3 plus a page URL in the extras; the entertainment and safety
		// buttons pass the same URL.
		entertainment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extra = new Bundle();
				extra.putInt("code", 3);
				extra.putString("url", "https://www.airline.example/id/en/experience/in-flight/in-flight-entertainment/index.page");
		        Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
		        intent.putExtras(extra);
		        startActivity(intent);
			}
		});
		fnb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extra = new Bundle();
				extra.putInt("code", 3);
				extra.putString("url", "https://www.airline.example/id/en/experience/service-concept/taste/index.page");
		        Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
		        intent.putExtras(extra);
		        startActivity(intent);
			}
		});
		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extra = new Bundle();
				extra.putInt("code", 3);
				extra.putString("url", "https://www.airline.example/id/en/experience/in-flight/index.page");
		        Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
		        intent.putExtras(extra);
		        startActivity(intent);
			}
		});
		safety.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extra = new Bundle();
				extra.putInt("code", 3);
				extra.putString("url", "https://www.airline.example/id/en/experience/in-flight/in-flight-entertainment/index.page");
		        Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
		        intent.putExtras(extra);
		        startActivity(intent);
			}
		});
		internet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extra = new Bundle();
				extra.putInt("code", 3);
				extra.putString("url", "https://www.airline.example/id/en/experience/in-flight/connectivity/index.page");
		        Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
		        intent.putExtras(extra);
		        startActivity(intent);
			}
		});
		
		final Bundle extras = getArguments();

		if (extras != null){
			try {
				JSONObject joParam = new JSONObject(extras.getString("param"));
				JSONObject joBookStatus = joParam.getJSONObject("bookstatus");
				JSONArray jaFlightSegmen = joBookStatus.getJSONArray("flightsegmen");
				
				// The selected date is parsed in the default locale and each segment's time+date
				// in English; a segment wins only if both give the same minute, otherwise index 0
				// is used.
				Date strDate = new SimpleDateFormat("dd MMM yyyy HH:mm").parse(extras.getString("date"));
				Date strDate2 = new Date();
				// pick the segment whose departure matches the selected date, first one otherwise
				int flight = 0;
				for (int i=0;i<jaFlightSegmen.length();i++){
					JSONObject joFlight = jaFlightSegmen.getJSONObject(i);
					JSONObject joDept2 = joFlight.getJSONObject("departure");
					
					strDate2 = new SimpleDateFormat("HH:mmdd-MMM-yy", Locale.ENGLISH).parse(joDept2.getString("time")+joDept2.getString("date"));
					if ((strDate2.compareTo(strDate) == 0)){
						flight = i;
						break;
					}
				}
				JSONObject joFlight = jaFlightSegmen.getJSONObject(flight);
				JSONObject joDept = joFlight.getJSONObject("departure");
				// The flight number is read from the departure object of the chosen segment, and
				// the class label is fixed text rather than booking data.
				textFlightNumb.setText(joDept.getString("flight"));
				textClass.setText("Economy Class");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			companion1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pops the entire back stack so the first tab becomes the root. It shows
					// Companion1i for a signed-in session and Companion1 otherwise, and records
					// the transaction under the name "companion2".
					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					if(session.is_login()){
						Companion1i companion1i = new Companion1i(getActivity(), container);
						// extras is this fragment's own arguments; putting "source" mutates that
						// shared Bundle. Putting "date" back stores the value it already holds.
						extras.putString("source", "companion4");
						extras.putString("date", extras.getString("date"));
						companion1i.setArguments(extras);
						// Requires container, the parent given to onCreateView, to be a
						// FrameLayout whose id is the slot being replaced.
						fragmentTransaction.replace(((FrameLayout)container).getId(), companion1i);
					}
					else{
						Companion1 companion1 = new Companion1(getActivity(), container);
						extras.putString("source", "companion4");
						extras.putString("date", extras.getString("date"));
						companion1.setArguments(extras);
						fragmentTransaction.replace(((FrameLayout)container).getId(), companion1);
					}
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					fragmentTransaction.addToBackStack("companion2");
					fragmentTransaction.commit();

				}
			});
			
			companion3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Unlike the first tab, this keeps the back stack and adds to it, so Back
					// returns to this screen.
					Companion3 companion3 = new Companion3(getActivity(), container);
					extras.putString("source", "companion4");
					extras.putString("date", extras.getString("date"));
					companion3.setArguments(extras);
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.replace(((FrameLayout)container).getId(), companion3);
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					fragmentTransaction.addToBackStack("companion4");
					fragmentTransaction.commit();

				}
			});
			
			companion2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Companion2 companion2 = new Companion2(getActivity(), container);
					extras.putString("source", "companion4");
					extras.putString("date", extras.getString("date"));
					companion2.setArguments(extras);
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.replace(((FrameLayout)container).getId(), companion2);
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					fragmentTransaction.addToBackStack("companion4");
					fragmentTransaction.commit();

				}
			});
		}
		
		return view;
	}
	
	@Override
    public void onStart() {
        super.onStart();

	    String screenName = getActivity().getResources().getString(R.string.my_flight_companion_in_flight_info);
	    final EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.set("&cd", screenName);
        easyTracker.send(MapBuilder.createAppView().build());
    }
}
