/*
 * Shows the signed-in member's loyalty profile screen. On creation it fills the header from the
 * cached profile JSON and builds two tappable menus: one opens profile-editing screens, the other
 * changes the password or logs out. It also queues a mileage-expiry request whose reply reveals a
 * redeem banner. Each onResume queues a profile request whose reply rewrites the profile and
 * customer-info cache entries and some session strings, and flags a card reload when card fields
 * differ from the cached copy. The header reads only the cache, so a newer reply shows up on the
 * next onCreateView.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.ProfileAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.manager.LogoutManager;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.MoreModel;
import com.dranerel.garudaindonesiaairlines.profile.AddressActivity;
import com.dranerel.garudaindonesiaairlines.profile.ChangePasswordActivity;
import com.dranerel.garudaindonesiaairlines.profile.ContactActivity;
import com.dranerel.garudaindonesiaairlines.profile.HobbyActivity;
import com.dranerel.garudaindonesiaairlines.profile.PersonalActivity;
import com.dranerel.garudaindonesiaairlines.profile.RelativesActivity;
import com.dranerel.garudaindonesiaairlines.profile.SecurityQuestionsActivity;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.ExpandableHeightListView;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

	/**
	 * Adapters for the two menus; the third ProfileAdapter argument is 0 for the section list and
	 * 1 for the account-action list.
	 */
	private ProfileAdapter adapter1;
	private ProfileAdapter adapter2;
	private List<MoreModel> list1;
	private List<MoreModel> list2;
	private Cache cache;
	private Session session;
	/**
	 * Hidden on creation and made visible only by a successful mileage-expiry reply.
	 */
	private LinearLayout layoutMilesToRedeem;
	private TypefaceTextView textRedem;
	private TypefaceTextView redem;
	/**
	 * Background image picked from the member tier by settingBgLayout.
	 */
	private ImageView bgLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_garudamiles_profile, container, false);
		
		layoutMilesToRedeem = (LinearLayout) view.findViewById(R.id.layoutMilesToRedeem);
		layoutMilesToRedeem.setVisibility(View.GONE);
		textRedem = (TypefaceTextView) view.findViewById(R.id.textMilesToRedeem);
		redem = (TypefaceTextView) view.findViewById(R.id.textRedemNow);
		bgLayout = (ImageView) view.findViewById(R.id.bg_layout);
		redem.setVisibility(View.GONE);
		
		cache = new Cache(getActivity());
		session = new Session(getActivity());
		list1 = new ArrayList<MoreModel>();
		// The order of these six entries must match the position cases in the first click
		// listener; reordering them without changing the switch opens the wrong screen.
		list1.add(new MoreModel(0, "Personal"));
		list1.add(new MoreModel(0, "Contact"));
		list1.add(new MoreModel(0, "Address"));
		list1.add(new MoreModel(0, "Relatives"));
		list1.add(new MoreModel(0, "Security Question"));
		list1.add(new MoreModel(0, "Hobby & Interest"));
		
		list2 = new ArrayList<MoreModel>();
		// Position 0 opens the password screen and position 1 logs out, matching the second click
		// listener.
		list2.add(new MoreModel(0, "Change Password"));
		list2.add(new MoreModel(0, "Logout"));
		
		adapter1 = new ProfileAdapter(getActivity(), list1, 0);
		adapter2 = new ProfileAdapter(getActivity(), list2, 1);
		
		ExpandableHeightListView elhv1 = (ExpandableHeightListView) view.findViewById(R.id.list_profile);
		elhv1.setAdapter(adapter1);
		elhv1.setExpanded(true);
		
		ExpandableHeightListView elhv2 = (ExpandableHeightListView) view.findViewById(R.id.list_profile2);
		elhv2.setAdapter(adapter2);
		elhv2.setExpanded(true);
		
		elhv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Positions 0 to 5 follow list1's order; any other position does nothing.
				switch (position) {
				
					case 0: // personal
					{
						Intent intent = new Intent(getActivity(), PersonalActivity.class);
						startActivity(intent);
						break;
					}
					case 1: // contact
					{
						Intent intent = new Intent(getActivity(), ContactActivity.class);
						startActivity(intent);
						break;
					}
					case 2: // address
					{
						Intent intent = new Intent(getActivity(), AddressActivity.class);
						startActivity(intent);
						break;
					}
					case 3: // relative
					{
						Intent intent = new Intent(getActivity(), RelativesActivity.class);
						startActivity(intent);
						break;
					}
					case 4: // security
					{
						Intent intent = new Intent(getActivity(), SecurityQuestionsActivity.class);
						startActivity(intent);
						break;
					}
					case 5: // hobby
					{
						Intent intent = new Intent(getActivity(), HobbyActivity.class);
						startActivity(intent);
						break;
					}
				
				}
				
			}
		});
		
		elhv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				switch (position) {
				
					case 0: // password
					{
						Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
						startActivity(intent);
						break;
					}
					case 1: // logout
					{
						// Logout clears the session, then starts the login screen with CLEAR_TASK
						// and NEW_TASK so the existing task is cleared and back navigation cannot
						// return here, and finally runs LogoutManager.logout.
						Session session = new Session(getActivity());
						session.logout();
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TASK |
								Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						LogoutManager logoutMan = new LogoutManager(getActivity());
						logoutMan.logout();
						break;
					}
					
				}
				
			}
		});
		
		TypefaceTextView textNama = (TypefaceTextView) view.findViewById(R.id.textNama);
		TypefaceTextView textGarudaMiles = (TypefaceTextView) view.findViewById(R.id.textGarudaMiles);
		TypefaceTextView textTierType = (TypefaceTextView) view.findViewById(R.id.textTierType);
		TypefaceTextView textMiles = (TypefaceTextView) view.findViewById(R.id.textMiles);
		TypefaceTextView textMilesToGo = (TypefaceTextView) view.findViewById(R.id.textMilesToGo);
		TypefaceTextView textEffectiveDate = (TypefaceTextView) view.findViewById(R.id.textEffectiveDate);
		TypefaceTextView textExpiryDate = (TypefaceTextView) view.findViewById(R.id.textExpiryDate);
		TypefaceTextView textFreq = (TypefaceTextView) view.findViewById(R.id.textFreq);
		TypefaceTextView textTierMileage = (TypefaceTextView) view.findViewById(R.id.textTierMileage);
		
		// Without a cached profile the header keeps its layout defaults. All fields are filled in
		// one try block, so the first missing key or bad value stops the rest. For example, a
		// missing "efectiveDate" leaves both dates, frequency, tier mileage and the background
		// unset.
		if(cache.isCacheExists(Cache.PROFILE_CODE)){
			try {
				String customerProfileStr = cache.getCache(Cache.PROFILE_CODE);
				JSONObject customerProfile = new JSONObject(customerProfileStr);
				JSONObject customerInfo = customerProfile.getJSONObject("customerInfo");
				String cardNumber = customerInfo.getString("cardNumber");
				textGarudaMiles.setText("GarudaMiles Number: " + cardNumber);
				textNama.setText(customerProfile.getString("fullName"));
				textMiles.setText(JSONHelper.getString(customerInfo, "accountBalance") + " Current Balance");
				textTierType.setText(JSONHelper.getString(customerProfile, "memberTierName") + " " + JSONHelper.getString(customerProfile, "memberTypeType"));
				
				int tierMileage = JSONHelper.getInt(customerInfo, "tierMileage");
				
				// INVISIBLE hides the line but keeps its space in the layout; here
				// "memberTierName" is read from customerInfo, not customerProfile.
				if(customerInfo.has("nextTierMileage") == false || "World".equals(customerInfo.getString("memberTierName"))){
					textMilesToGo.setVisibility(View.INVISIBLE);
				}else{
					try{
						int nextTier = Integer.parseInt(customerInfo.getString("nextTierMileage"));
						// Miles to go is next-tier mileage minus current tier mileage, floored at
						// zero. For example, 25000 - 18000 gives 7000, while 25000 - 30000 gives
						// -5000, which is shown as 0.
						int togo = nextTier - tierMileage;
						if(togo < 0)
							togo = 0;
						textMilesToGo.setText("You need " + togo + " to upgrade your membership");
					}catch(Exception e){
						e.printStackTrace();
						textMilesToGo.setText("You need " + customerInfo.getString("nextTierMileage") + " to upgrade your membership");
					}
				}
				
				JSONObject efectiveDate = customerInfo.getJSONObject("efectiveDate");
				// The month string is parsed and lowered by one before the lookup, so "3" is
				// passed as index 2; a non-numeric month throws and ends the block.
				textEffectiveDate.setText("Effective Date: " + efectiveDate.getString("day") + " " + DateUtils.getMonthOfYearShort(Integer.parseInt(efectiveDate.getString("month")) - 1) + " " + efectiveDate.getString("year"));
				JSONObject expiryDate = customerInfo.getJSONObject("expiryDate");
				textExpiryDate.setText("Expiry Date: " + expiryDate.getString("day") + " " + DateUtils.getMonthOfYearShort(Integer.parseInt(expiryDate.getString("month")) - 1) + " " + expiryDate.getString("year"));
				textFreq.setText(JSONHelper.getString(customerInfo, "tierFrequency"));
				textTierMileage.setText(JSONHelper.getString(customerInfo, "tierMileage") + " Miles");
				
				// Lower-casing lets a tier such as "Gold" match the lower-case names in
				// settingBgLayout.
				settingBgLayout(JSONHelper.getString(customerInfo, "memberTierName").toLowerCase());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// data mileage expiry notif
		getMileageExpiryNotif();
		
		return view;
	}
	
	/**
	 * Loads the request template from assets, puts the session ticket number (empty when absent)
	 * into the username token, and queues a POST to the account service. The callback parses the
	 * reply and shows the expiry banner.
	 */
	private void getMileageExpiryNotif(){
		try {
			String content = Assets.readFromAssets(getActivity(), "json/getMileageExpiry.json");
			JSONObject request = new JSONObject(content);
			
			JSONObject soapenvEnvelope = request.getJSONObject("soapenv:Envelope");
			JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
			JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
			JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
			// Only the username token changes; every other part of the template is sent as read
			// from assets.
			wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
			wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
			soapenvHeader.put("wsse:Security", wsseSecurity);
			soapenvEnvelope.put("soapenv:Header", soapenvHeader);
			request.put("soapenv:Envelope", soapenvEnvelope);
			
			ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://mobilo.api.example:8443/ffp-smile-default/1.0.0/AccountService", request.toString());
			ce.setHeaders(CommonCons.getBadgerJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				
				@Override
				public void processResponse(int returnCode, byte[] response) {
					// A return code of -1 is treated as failure and leaves the banner hidden.
					if(returnCode != -1){
						final String res = new String(response);
						
						try{
							JSONObject data = new JSONObject(res);
							JSONObject getMileageExpiryNotificationResponse = data.getJSONObject("getMileageExpiryNotificationResponse");
							
							JSONObject mileageExpiryNotifications = null;
							// The notifications may come as a single object or as an array; for an
							// array only the first element is used here, and an empty array throws
							// into the fallback below.
							if(getMileageExpiryNotificationResponse.optJSONObject("mileageExpiryNotifications") != null){
								mileageExpiryNotifications = getMileageExpiryNotificationResponse.getJSONObject("mileageExpiryNotifications");
							}else{
								JSONArray jsonArr = getMileageExpiryNotificationResponse.getJSONArray("mileageExpiryNotifications");
								mileageExpiryNotifications = jsonArr.getJSONObject(0);
							}
							final String remainingBalance = JSONHelper.getString(mileageExpiryNotifications, "remainingBalance");
							
							// getActivity() is null once the fragment is detached, and then the
							// update is skipped.
							if(ProfileFragment.this.getActivity() != null) ProfileFragment.this.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									textRedem.setText(Html.fromHtml("<font color='#ffffff'>" + remainingBalance + " miles about to expire. Redeem Now</font>"));
									layoutMilesToRedeem.setVisibility(View.VISIBLE);
									layoutMilesToRedeem.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
									Logger.log("layoutMilesToRedeem=>" + layoutMilesToRedeem.getBottom());
								}
							});
							
						}catch(Exception e){
							// Runs only when the first pass threw. It re-parses the reply and
							// scans the array for the first entry whose month and year equal the
							// current ones.
							e.printStackTrace();
							
							// fall back to looking for the notification of the current month
							try{
								JSONObject data = new JSONObject(res);
								JSONObject getMileageExpiryNotificationResponse = data.getJSONObject("getMileageExpiryNotificationResponse");
								
								JSONArray mileageExpiryNotifications = getMileageExpiryNotificationResponse.getJSONArray("mileageExpiryNotifications");
								for(int i=0; i<mileageExpiryNotifications.length(); i++){
									JSONObject notification = mileageExpiryNotifications.getJSONObject(i);
									JSONObject monthInfo = notification.getJSONObject("month");
									String dateText = JSONHelper.getString(monthInfo, "dateText");
									// dateText must be in the yyyy-MM-dd form. Both the month and
									// the year must match the current date.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
									// A date not in yyyy-MM-dd form throws a ParseException, which
									// the empty catch swallows, ending the whole scan.
									Date ori = sdf.parse(dateText);
									Date now = new Date();
									final String remainingBalance = JSONHelper.getString(notification, "remainingBalance");
									// The day is ignored: any date in the current month of the
									// current year matches, compared in the device's default time
									// zone.
									if(ori.getMonth() == now.getMonth() && ori.getYear() == now.getYear()){
										if(ProfileFragment.this.getActivity() != null) ProfileFragment.this.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Unlike the first pass, this banner colours "Redeem
												// Now" separately from the balance text.
												textRedem.setText(Html.fromHtml("<font color='#ffffff'>" + remainingBalance + " miles about to expire. </font><font color='#57bdee'>Redeem Now</font>"));
												layoutMilesToRedeem.setVisibility(View.VISIBLE);
											}
										});
										// Stops at the first matching month so a later entry
										// cannot overwrite the banner.
										break;
									}
								}
							}catch(Exception ex){}
						}
					}
				}
			});
			
			// The request goes on the shared ConnectionQueue instance, with no progress callback
			// set before it is added.
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(null);
			cq.addConnection(ce);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a lower-case tier name to a background. "world" reuses the platinum image, and any
	 * other value, including an empty string, leaves the image unchanged.
	 */
	private void settingBgLayout(String memberTier){
		if("blue".equals(memberTier)){
			bgLayout.setImageResource(R.drawable.bg_blue);
		}else if("silver".equals(memberTier)){
			bgLayout.setImageResource(R.drawable.bg_silver);
		}else if("gold".equals(memberTier)){
			bgLayout.setImageResource(R.drawable.bg_gold);
		}else if("platinum".equals(memberTier)){
			bgLayout.setImageResource(R.drawable.bg_platinum);
		}else if("world".equals(memberTier)){
			bgLayout.setImageResource(R.drawable.bg_platinum);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from an editing screen fetches the profile again.
		getProfile(session.getSessionString("ticketNumber"));
	}
	
	/**
	 * Builds the member-profile request from its asset template with the given ticket number in
	 * the username token, queues it, and processes the reply in the callback.
	 */
	private void getProfile(String ticketNumber){
		try {
			String content = Assets.readFromAssets(getActivity(), "json/viewMemberProfile.json");
			JSONObject request = new JSONObject(content);
			
			JSONObject soapenvEnvelope = request.getJSONObject("soapenv:Envelope");
			JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
			JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
			JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
			wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", ticketNumber));
			wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
			soapenvHeader.put("wsse:Security", wsseSecurity);
			soapenvEnvelope.put("soapenv:Header", soapenvHeader);
			request.put("soapenv:Envelope", soapenvEnvelope);
			
			ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://mobilo.api.example:8443/ffp-smile-default/1.0.0/MemberService", request.toString());
			ce.setHeaders(CommonCons.getBadgerJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				
				@Override
				public void processResponse(int returnCode, byte[] response) {
					if(returnCode == -1){
						String res = new String(response);
						String message = res + res;
					}else{
						// A successful reply is logged in full before parsing; any parse or
						// missing-key error is printed and leaves cache and session unchanged.
						String res = new String(response);
						Logger.log(res);
						try {
							JSONObject json = new JSONObject(res);
							// A reply containing "faultcode" is ignored, so the previous cache
							// stays in place.
							if(json.has("faultcode") == false){
								JSONObject customerProfile = json.getJSONObject("viewMemberProfileResponse").getJSONObject("customerProfile");
								JSONObject customerInfo = customerProfile.getJSONObject("customerInfo");
								
								// The change check runs only when both cache entries exist and
								// this is not the first profile load.
								boolean firstLoadProfile = GAMobileSettings.getInstance(getActivity()).firstLoadProfile;
								if(cache.isCacheExists(Cache.PROFILE_CODE) && cache.isCacheExists(Cache.CUSTOMER_INFO_CODE) && firstLoadProfile == false){
									JSONObject jsonProfile = new JSONObject(cache.getCache(Cache.PROFILE_CODE));
									JSONObject jsonInfo = new JSONObject(cache.getCache(Cache.CUSTOMER_INFO_CODE));
									
									// A difference in any of five fields sets needReloadCard and
									// saves the settings: name on card, tier name, member type,
									// expiry month or expiry year. For example, a cached expiry
									// month "6" against a new "7" triggers it.
									if(!jsonProfile.getString("nameOnCard").equals(customerProfile.getString("nameOnCard")) || 
											!jsonProfile.getString("memberTierName").equals(customerProfile.getString("memberTierName")) || 
											!jsonProfile.getString("memberTypeType").equals(customerProfile.getString("memberTypeType")) || 
											!jsonInfo.getJSONObject("expiryDate").getString("month").equals(customerInfo.getJSONObject("expiryDate").getString("month")) || 
											!jsonInfo.getJSONObject("expiryDate").getString("year").equals(customerInfo.getJSONObject("expiryDate").getString("year"))
									){
										// A change in the card details marks the card for reload
										// while an activity is still attached.
										if(getActivity() != null) {
											Logger.log("change customer info");
											GAMobileSettings gam = GAMobileSettings.getInstance();
											gam.needReloadCard = true;
											GAMobileSettings.save(getActivity());
										}
									}
								}
								
								// Cleared after the first successful reply, so later replies go
								// through the comparison above.
								if(firstLoadProfile == true) {
									GAMobileSettings gam = GAMobileSettings.getInstance();
									gam.firstLoadProfile = false;
									GAMobileSettings.save(getActivity());
								}
								
								// The cache is written only after the comparison; writing first
								// would compare the new profile with itself and never flag a
								// change.
								cache.writeCache(Cache.PROFILE_CODE, customerProfile.toString());
								cache.writeCache(Cache.CUSTOMER_INFO_CODE, customerInfo.toString());
								String cardNumber = customerInfo.getString("cardNumber");
								String fullName = customerInfo.getString("fullName");
								
								// Name, card number and email are stored in the session for other
								// screens; a missing "email" throws before this last write.
								session.createSessionString("nama", fullName);
								session.createSessionString("garudaMilesNumber", cardNumber);
								session.createSessionString("email", customerProfile.getString("email"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(null);
			cq.addConnection(ce);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view named by the profile string resource; the cast requires the host
		// activity to be a MilesActivity, otherwise onStart throws a ClassCastException.
		String screenName = getActivity().getResources().getString(R.string.profile);
		EasyTracker easyTracker = 
				EasyTracker.getInstance((MilesActivity)getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
