/*
 * Runs the lounge-voucher redemption screen: it loads the lounge awards into a spinner, fills the
 * contact fields from a cached profile, and lets the user submit a quantity. Submitting runs a
 * two-step chain over the shared ConnectionQueue: calc posts a calculation request, and only when
 * that reply has no resultMessages does it call redeem with the same arguments. A successful
 * redeem opens a status dialog listing certificate ids, and tapping an id calls getPdf, which
 * saves the decoded PDF to the Downloads folder and opens it. Each request is built by loading a
 * JSON template from assets, filling its fields, and posting it; the replies are handled off the
 * UI thread and any UI work is posted back with runOnUiThread.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.NonAirAwardAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.NonAirAwardModel;
import com.dranerel.garudaindonesiaairlines.model.PhoneCodeModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.tools.Iso2Phone;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also receives start and stop signals from ConnectionQueue, which it uses to show
 * and hide its own loading overlay while calc, redeem and getNonAirAward run.
 */
public class LoungeRedemption extends Fragment implements ProgressBarCallback{

	
	private Cache cache;
	private Session session;
	private Connection conn;
	private Spinner lounge, sPhone;
	private CheckBox checkBox1, checkBox2;
	private EditText etVoucher, etTotal, etEmail, etMobileCode, etMobileNumb, etFullname;
	private Button btnReqRedem;
	/**
	 * Lounge awards in the same order as the lounge spinner's adapter, so a spinner position
	 * indexes straight into this array. It stays null until readFromCache or the getNonAirAward
	 * callback fills it, and the submit handler checks for that.
	 */
	NonAirAwardModel[] list;
	/**
	 * Phone-code entries backing sPhone. Index 0 is always the "Country Code" placeholder, so real
	 * codes start at index 1 and a spinner position of 0 means nothing was chosen.
	 */
	private PhoneCodeModel[] pcms = null;
	private ArrayAdapter<NonAirAwardModel> adapter;
	private ArrayAdapter<PhoneCodeModel> adapterCode;
	private LayoutInflater inflater;
	/**
	 * Built once in onCreateView and then reused by getPdf, which shows it during the certificate
	 * download and dismisses it when the reply arrives or the request fails to build.
	 */
	private ProgressDialog pd;
	private ImageView ivPlane;
	/**
	 * Rotation animation applied to ivPlane while the loading overlay is visible. It is started
	 * and cleared by the progress callbacks.
	 */
	private Animation rotate;
	private RelativeLayout layoutLoading;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Logger.log("onCreateView");
		this.inflater = inflater;
		conn = new Connection(getActivity());
		cache = new Cache(getActivity());
		session = new Session(getActivity());
		View view = inflater.inflate(R.layout.request_lounge_redemption, container, false);
		// Creating the dialog here gives getPdf an existing dialog to show later. It is dismissed
		// at once so that nothing is visible while the form first loads.
		pd = ProgressDialog.show(getActivity(), "", "Loading...", true);
		pd.dismiss();
		lounge = (Spinner) view.findViewById(R.id.spin_lounge);
		etVoucher = (EditText) view.findViewById(R.id.et_voucher);
		etTotal = (EditText) view.findViewById(R.id.et_total);
		etFullname = (EditText) view.findViewById(R.id.etFullName);
		etMobileCode = (EditText) view.findViewById(R.id.etMobileCode);
		etMobileNumb = (EditText) view.findViewById(R.id.etMobileNumber);
		etEmail = (EditText) view.findViewById(R.id.etEmail);
		checkBox1 = (CheckBox) view.findViewById(R.id.checkBox1);
		checkBox2 = (CheckBox) view.findViewById(R.id.checkBox2);
		btnReqRedem = (Button) view.findViewById(R.id.btnReqRedeem);
		sPhone = (Spinner) view.findViewById(R.id.spinPhoneCode);
		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		// The total is computed by the voucher TextWatcher, so the user cannot edit it.
		etTotal.setEnabled(false);
		
		btnReqRedem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each check below stops at the first missing input and shows one message for it.
				// The order is quantity, mobile number, country code, email and then the agreement
				// box, and only when all pass is calc called.
				String mobileNumb = etMobileNumb.getText().toString().trim();
				String email = etEmail.getText().toString().trim();
				String quantity = etVoucher.getText().toString().trim();
				// Guards against awards that have not loaded yet, and against a spinner with no
				// selection, before list is indexed.
				if(list == null || lounge.getSelectedItemPosition() < 0) {
					return;
				}
				NonAirAwardModel naam = list[lounge.getSelectedItemPosition()];
				
				if(quantity.length() > 0) {
					if(mobileNumb.length() > 0) {
						// The check is > 0 rather than >= 0 because position 0 is the placeholder
						// entry in pcms.
						if(sPhone.getSelectedItemPosition()>0) {
							if(email.length()>0) {
								if(checkBox2.isChecked()) {
									// The leading "+" is stripped from the dial code before
									// sending, for example "+62" becomes "62". checkBox1 decides
									// the updateEmailAndPhone flag, while checkBox2 is the
									// agreement that must be ticked.
									calc(naam.getAwardCode(), naam.getCity(), naam.getCountry(), 
											pcms[sPhone.getSelectedItemPosition()].getCode().replaceAll("\\+", ""), 
											mobileNumb, email, quantity, checkBox1.isChecked());
								}else{
									new ArchDialogFragment(getActivity(), "Please Check the Agreement").show(getFragmentManager(), "ArchDialog");
								}
							}else{
								new ArchDialogFragment(getActivity(), "Insert Email").show(getFragmentManager(), "ArchDialog");
							}
						}else{
							new ArchDialogFragment(getActivity(), "Insert Mobile Country Code").show(getFragmentManager(), "ArchDialog");
						}
					}else{
						new ArchDialogFragment(getActivity(), "Insert Mobile Number").show(getFragmentManager(), "ArchDialog");
					}
				}else{
					new ArchDialogFragment(getActivity(), "Insert Amount of Voucher").show(getFragmentManager(), "ArchDialog");
				}
			}
		});
		
		etVoucher.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try{
					String voucher = etVoucher.getText().toString().trim();
					if(voucher.length() > 0) {
						int v = Integer.parseInt(voucher);
						// The price is read through the spinner adapter rather than from list. If
						// there is no selection or the price is not a number, the exception is
						// swallowed and the previous total stays.
						NonAirAwardModel naam = (NonAirAwardModel) lounge.getAdapter().getItem(lounge.getSelectedItemPosition());
						int tot = v * Integer.parseInt(naam.getPrice());
						etTotal.setText(""+tot);
					}else{
						etTotal.setText("0");
					}
				}catch(Exception e){
					
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// The cached award list is used when it exists. Otherwise the list is fetched, and the
		// spinner is filled when that reply arrives.
		if(cache.isCacheExists(Cache.NON_AIR_CODE)) {
			readFromCache();
		}else{
			getNonAirAward();
		}
		
		// Prefills name, phone and email from the cached profile JSON. Any missing key or parse
		// error is caught, which leaves the later fields empty.
		if(cache.isCacheExists(Cache.PROFILE_CODE)) {
			try {
				String customerProfileStr = cache.getCache(Cache.PROFILE_CODE);
				JSONObject customerProfile = new JSONObject(customerProfileStr);
				etFullname.setText(customerProfile.getString("fullName"));
				String countryCode = "+";
				JSONObject mobilePhone = customerProfile.getJSONObject("mobilePhone");
				// Builds a dial code such as "+62" from the profile's countryCode, so that
				// getCountryCode can preselect the matching spinner entry.
				countryCode += JSONHelper.getString(mobilePhone, "countryCode");
				// This call also builds the phone-code spinner. Without a cached profile the
				// spinner is built below with the placeholder selected.
				getCountryCode(countryCode);
				etMobileNumb.setText(JSONHelper.getString(mobilePhone, "phoneNumber"));
				etEmail.setText(JSONHelper.getString(customerProfile, "email"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// pcms is still null when there is no cached profile, or when parsing failed before
		// getCountryCode ran. In both cases the spinner is built with the placeholder selected,
		// because an empty code matches no entry.
		if(pcms == null) {
			getCountryCode("");
		}
		
		return view;
	}
	
	/**
	 * Builds the phone-code spinner from the countryCode.json asset and selects the entry whose
	 * dial_code equals the given code. It accepts codes with or without a leading "+".
	 */
	private void getCountryCode(String code){
		try {
			int selection = 0;
			// Normalises the input so that "62", "+62" and "++62" all become "+62" before being
			// compared with dial_code values.
			code = "+"+code.replaceAll("\\+", "");
			String content = Assets.readFromAssets(getActivity(), "json/countryCode.json");
			JSONArray array = new JSONArray(content);
			// One extra slot is allocated for the placeholder at index 0. Index i in pcms
			// therefore matches index x = i - 1 in the JSON array.
			pcms = new PhoneCodeModel[array.length()+1];
			PhoneCodeModel pc = new PhoneCodeModel();
			pc.setCode("Country Code");
			pc.setName("");
			pcms[0] = pc;
			for (int i = 1, x = 0; i <= array.length(); i++, x++) {
				JSONObject obj = array.getJSONObject(x);
				PhoneCodeModel pcm = new PhoneCodeModel();
				pcm.setCode(obj.getString("dial_code"));
				pcm.setName(obj.getString("name"));
				pcms[i] = pcm;
				// If several entries share a dial code, the last one wins because selection is
				// overwritten. If none matches, selection stays 0, which is the placeholder.
				if(obj.getString("dial_code").equals(code)) {
					selection = i;
				}
			}
			adapterCode = new ArrayAdapter<PhoneCodeModel>(getActivity(), R.layout.simple_spinner_item, pcms);
			adapterCode.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			sPhone.setAdapter(adapterCode);
			sPhone.setSelection(selection);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Alternative spinner builder that takes its entries from Iso2Phone.getAll(). Each map key
	 * becomes the name, each value becomes the code, and the entry whose value equals code is
	 * selected.
	 */
	private void getPhoneCode(String code, String codePhone) {
		// Copying into a TreeMap sorts the entries by key, so the spinner order is the map's key
		// order, following the placeholder at index 0.
		Map<String, String> map = new TreeMap<String, String>(Iso2Phone.getAll());
		pcms = new PhoneCodeModel[map.size()+1];
		PhoneCodeModel pc = new PhoneCodeModel();
		pc.setCode("Country Code");
		pc.setName("-");
		pcms[0] = pc;
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		int i = 1;
		int selection = 0;
		while(it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			PhoneCodeModel pcm = new PhoneCodeModel();
			pcm.setCode(pairs.getValue().toString());
			pcm.setName(pairs.getKey().toString());
			pcms[i] = pcm;
			if(pairs.getValue().toString().equals(code)) {
				selection = i;
			}
			i++;
		}
		adapterCode = new ArrayAdapter<PhoneCodeModel>(getActivity(), R.layout.simple_spinner_item, pcms);
		adapterCode.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sPhone.setAdapter(adapterCode);
		sPhone.setSelection(selection);
	}
	
	/**
	 * First step of a redemption: sends the chosen award, contact details and quantity to the
	 * redemption service's calculation call. It proceeds to redeem only when the reply carries no
	 * resultMessages.
	 */
	private void calc(final String awardCode, final String city, final String country, 
			final String mobileNumberCode, final String mobileNumber, 
			final String email, final String quantity, final boolean updateData) {
		// When the device is offline, no request is built and only a connectivity dialog is shown.
		if(conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getActivity(), "json/calculateRedemp.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				
				// The session's "ticketNumber" becomes the WS-Security username, and it defaults
				// to an empty string when the session lacks it. Every request in this class sets
				// it the same way.
				wsseUsernameToken.put("wsse:Username", 
						Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject redcalculateRedemptionNonAirGeneral = soapenvBody.getJSONObject("red:calculateRedemptionNonAirGeneral");
				
				// Each field is wrapped through Payload.createJSON under the "$" key before it is
				// placed into the template's calculateRedemptionNonAirGeneral node.
				redcalculateRedemptionNonAirGeneral.put("awardCode", 
						Payload.createJSON("$", awardCode));
				redcalculateRedemptionNonAirGeneral.put("country", 
						Payload.createJSON("$", country));
				redcalculateRedemptionNonAirGeneral.put("city", 
						Payload.createJSON("$", city));
				redcalculateRedemptionNonAirGeneral.put("mobileNumberCode",
						Payload.createJSON("$", mobileNumberCode));
				redcalculateRedemptionNonAirGeneral.put("mobileNumber", 
						Payload.createJSON("$", mobileNumber));
				redcalculateRedemptionNonAirGeneral.put("email", 
						Payload.createJSON("$", email));
				redcalculateRedemptionNonAirGeneral.put("quantity", 
						Payload.createJSON("$", quantity));
				if(updateData) {
					redcalculateRedemptionNonAirGeneral.put("updateEmailAndPhone", Payload.createJSON("$", "true"));
				}else{
					redcalculateRedemptionNonAirGeneral.put("updateEmailAndPhone", Payload.createJSON("$", "false"));
				}
				// address is always sent empty. This request and redeem's differ only in their
				// template and body node name.
				redcalculateRedemptionNonAirGeneral.put("address", 
						Payload.createJSON("$", ""));
				
				soapenvBody.put("red:calculateRedemptionNonAirGeneral", redcalculateRedemptionNonAirGeneral);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST, 
						"https://api.example:8443/ffp-smile-default/1.0.0/RedemptionService", 
						test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				// Runs when the queue delivers the reply. The UI is touched only through
				// runOnUiThread, and only while the fragment is still attached.
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// For a return code of -1, the response bytes are shown as the dialog text
						// as they arrive, with no JSON parsing.
						if(returnCode == -1) {
							if(getActivity()!=null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");
									}
								});
							}
						}else{
							String res = new String(response);
							try{
								JSONObject data = new JSONObject(res);
								// A top-level faultcode sends the user to LoginActivity with type
								// 1, and the flags clear the existing task. The same handling
								// appears in redeem and getPdf.
								if(data.has("faultcode")) {
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}else{
									JSONObject calculateRedemptionNonAirGeneralResponse = data.getJSONObject("calculateRedemptionNonAirGeneralResponse");
									JSONObject redemptionNonAirDetail = calculateRedemptionNonAirGeneralResponse.getJSONObject("redemptionNonAirDetail");
									// Any resultMessages blocks the redemption. Its descriptions
									// are joined with a trailing comma each, so two messages "A"
									// and "B" show as "A,B,".
									if(redemptionNonAirDetail.has("resultMessages")) {
										String message = "";
										try {
											JSONArray resultMessages = redemptionNonAirDetail.getJSONArray("resultMessages");
											for (int i = 0; i < resultMessages.length(); i++) {
												JSONObject obj = resultMessages.getJSONObject(i);
												message += JSONHelper.getString(obj, "description")+",";
											}
										} catch (Exception e) {
											// a single message comes as an object instead of an array
											JSONObject resultMessages = redemptionNonAirDetail.getJSONObject("resultMessages");
											message += JSONHelper.getString(resultMessages, "description");
										}
										final String mess = message;
										if(getActivity()!=null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new ArchDialogFragment(getActivity(), mess).show(getFragmentManager(), "ArchDialog");
												}
											});
										}
									}else{
										// The calculation passed, so the same arguments go to
										// redeem, which queues the actual redemption request from
										// this callback.
										redeem(awardCode, city, country, mobileNumberCode, mobileNumber, 
												email, quantity, updateData);
									}
								}
							}catch(Exception e) {
								e.printStackTrace();
								if(getActivity()!=null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new ArchDialogFragment(getActivity(), "Redemption failed").show(getFragmentManager(), "ArchDialog");
										}
									});
								}
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// Registers this fragment for progress callbacks before the request is queued, so
				// that the overlay appears for this request.
				cq.setProgressBarCallback(LoungeRedemption.this);
				cq.addConnection(ce);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}else{
			new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity").show(getFragmentManager(), "ArchDialog");
		}
	}
	
	/**
	 * Second step, reached only from calc's callback: performs the redemption with the same
	 * fields, and on status "00" collects the certificate ids for statusDialog.
	 */
	private void redeem(final String awardCode, final String city, final String country, 
			final String mobileNumberCode, final String mobileNumber, 
			final String email, final String quantity, final boolean updateData) {
		if(conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getActivity(), "json/redemptionNonAirGeneral.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				
				wsseUsernameToken.put("wsse:Username", 
						Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				// Same field filling as calc, but inside the redemptionNonAirGeneral body node of
				// a different template.
				JSONObject redcalculateRedemptionNonAirGeneral = soapenvBody.getJSONObject("red:redemptionNonAirGeneral");
				
				redcalculateRedemptionNonAirGeneral.put("awardCode", 
						Payload.createJSON("$", awardCode));
				redcalculateRedemptionNonAirGeneral.put("country", 
						Payload.createJSON("$", country));
				redcalculateRedemptionNonAirGeneral.put("city", 
						Payload.createJSON("$", city));
				redcalculateRedemptionNonAirGeneral.put("mobileNumberCode",
						Payload.createJSON("$", mobileNumberCode));
				redcalculateRedemptionNonAirGeneral.put("mobileNumber", 
						Payload.createJSON("$", mobileNumber));
				redcalculateRedemptionNonAirGeneral.put("email", 
						Payload.createJSON("$", email));
				redcalculateRedemptionNonAirGeneral.put("quantity", 
						Payload.createJSON("$", quantity));
				if(updateData) {
					redcalculateRedemptionNonAirGeneral.put("updateEmailAndPhone", Payload.createJSON("$", "true"));
				}else{
					redcalculateRedemptionNonAirGeneral.put("updateEmailAndPhone", Payload.createJSON("$", "false"));
				}
				redcalculateRedemptionNonAirGeneral.put("address", 
						Payload.createJSON("$", ""));
				
				soapenvBody.put("red:redemptionNonAirGeneral", redcalculateRedemptionNonAirGeneral);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST, 
						"https://api.example:8443/ffp-smile-default/1.0.0/RedemptionService", 
						test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if(returnCode == -1) {
							if(getActivity()!=null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");
									}
								});
							}
						}else{
							String res = new String(response);
							try{
								JSONObject data = new JSONObject(res);
								if(data.has("faultcode")) {
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}else{
									JSONObject redemptionNonAirGeneralResponse = data.getJSONObject("redemptionNonAirGeneralResponse");
									JSONObject redemptionNonAirDetail = redemptionNonAirGeneralResponse.getJSONObject("redemptionNonAirDetail");
									// Only status "00" counts as success. Every other status shows
									// "[Failed]", and a missing status throws into the catch below,
									// which shows its own message.
									if(redemptionNonAirDetail.getString("status").equalsIgnoreCase("00")) {
										// These values are read before leaving the network thread
										// and are then captured as finals by the UI Runnable.
										final String totalPrice = JSONHelper.getString(redemptionNonAirDetail, "totalPrice");
										final String totalDiscount = JSONHelper.getString(redemptionNonAirDetail, "totalDiscount");
										final List<String> ids = new ArrayList<String>();
										// certificateResult comes as one object for a single
										// certificate. If it is an array instead, getJSONObject
										// throws JSONException and the array branch reads every
										// element.
										try {
											JSONObject certificateResult = redemptionNonAirDetail.getJSONObject("certificateResult");
											String certificateId = JSONHelper.getString(certificateResult, "certificateId");
											ids.add(certificateId);
										}catch(JSONException e) {
											try {
												JSONArray certificateResult = redemptionNonAirDetail.getJSONArray("certificateResult");
												for (int i = 0; i < certificateResult.length(); i++) {
													String certificateId = JSONHelper.getString(certificateResult.getJSONObject(i), "certificateId");
													ids.add(certificateId);
												}
											}catch(JSONException ee) {
												
											}
										}
										if(getActivity()!=null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														// Errors while building the dialog, such as a
														// detached activity, are swallowed.
														statusDialog("SUCCESS", totalPrice, totalDiscount, ids);
													}catch(Exception e) {
														
													}
												}
											});
										}
									}else{
										if(getActivity()!=null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													new ArchDialogFragment(getActivity(), "[Failed]").show(getFragmentManager(), "ArchDialog");
												}
											});
										}
									}
								}
							}catch(Exception e) {
								e.printStackTrace();
								if(getActivity()!=null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new ArchDialogFragment(getActivity(), "Unable to read the redemption result. Please check your miles before trying again").show(getFragmentManager(), "ArchDialog");
										}
									});
								}
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(LoungeRedemption.this);
				cq.addConnection(ce);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}else{
			new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity").show(getFragmentManager(), "ArchDialog");
		}
	}
	
	/**
	 * Downloads one certificate as Base64 PDF data from the certificate service, writes it to the
	 * Downloads folder and asks the system to open it. It shows pd instead of the loading overlay,
	 * and it does not register a progress callback with the queue.
	 */
	private void getPdf(final String certificateId) {
		if(conn.isOnline()) {
			try {
				// Shown before the request is built. The catch at the end dismisses it again if
				// building or queueing throws.
				pd.show();
				String content = Assets.readFromAssets(getActivity(), "json/printCertificateVoucher.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put("wsse:Username", 
						Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject accprintMileageStatement = soapenvBody.getJSONObject("cer:printCertificateVoucher");
				// Only the certificate id varies. The rest of the body comes from the template as
				// it is.
				accprintMileageStatement.put("certificateId", Payload.createJSON("$", certificateId));
				soapenvBody.put("cer:printCertificateVoucher", accprintMileageStatement);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST, 
						"https://api.example:8443/ffp-smile-default/1.0.0/CertificateService", 
						test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// Dismissed first, so that the dialog closes on every reply path,
						// including a -1 return code and parse errors.
						pd.dismiss();
						if(returnCode == -1) {
							if(getActivity()!=null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");
									}
								});
							}
						}else{
							String res = new String(response);
							try{
								JSONObject data = new JSONObject(res);
								if(data.has("faultcode")) {
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								}else{
									JSONObject printCertificateVoucherResponse = data.getJSONObject("printCertificateVoucherResponse");
									JSONObject certificate = printCertificateVoucherResponse.getJSONObject("certificate");
									String byteString = certificate.getString("pdfData");
									// pdfData is Base64 text. Base64.DEFAULT decoding accepts line
									// breaks inside it.
									byte[] bytes = Base64.decode(byteString, Base64.DEFAULT);				
									// The file is named after the certificate id, so fetching the
									// same id again overwrites the earlier file.
									File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + certificateId +".pdf");
									
						        	FileOutputStream fos = new FileOutputStream(file);
						        	// The finally block closes the stream even if the write fails.
						        	// The exception then reaches the outer catch, and the viewer
						        	// is never started.
						        	try {
						        		fos.write(bytes);
						        		fos.flush();
						        	} finally {
						        		fos.close();
						        	}
						        	Uri path = Uri.fromFile(file);
						            Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
						            pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						            pdfOpenintent.setDataAndType(path, "application/pdf");
						            // When no installed app handles application/pdf, the exception
						            // is swallowed. The file stays saved, but no message is shown.
						            try
						            {
						                startActivity(pdfOpenintent);
						            } 
						            catch (ActivityNotFoundException e) 
						            {
						            	
						            }
								}
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
			}catch(Exception e) {
				e.printStackTrace();
				pd.dismiss();
			}
		}else{
			new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity").show(getFragmentManager(), "ArchDialog");
		}
	}
	
	/**
	 * Rebuilds the award list from the cached string and binds it to the lounge spinner on the
	 * calling thread. It expects a top-level "listNonAirAwardResponse" object.
	 */
	private void readFromCache() {
		try {
			String response = cache.getCache(Cache.NON_AIR_CODE);
			Logger.log(response);
			JSONObject listNonAirAwardResponse = new JSONObject(response).getJSONObject("listNonAirAwardResponse");
			// The service returns a lone object for a single award and an array for several, so
			// both shapes are turned into the same array. optJSONObject returns null for an array
			// value, which moves control to the array branch.
			if(listNonAirAwardResponse.optJSONObject("listNonAirAward") != null) {
				JSONObject listNonAirAward = listNonAirAwardResponse.getJSONObject("listNonAirAward");
				list = new NonAirAwardModel[1];
				NonAirAwardModel naam = new NonAirAwardModel();
				naam.setAwardCode(listNonAirAward.getString("awardCode"));
				naam.setCity(listNonAirAward.getString("city"));
				naam.setShortName(listNonAirAward.getString("shortName"));
				naam.setCountry(listNonAirAward.getString("country"));
				naam.setPrice(listNonAirAward.getString("price"));
				list[0] = naam;
			}else if(listNonAirAwardResponse.optJSONArray("listNonAirAward") != null) {
				JSONArray jsonArr = listNonAirAwardResponse.getJSONArray("listNonAirAward");
				list = new NonAirAwardModel[jsonArr.length()];
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject listNonAirAward = jsonArr.getJSONObject(i);
					NonAirAwardModel naam = new NonAirAwardModel();
					naam.setAwardCode(listNonAirAward.getString("awardCode"));
					naam.setCity(listNonAirAward.getString("city"));
					naam.setShortName(listNonAirAward.getString("shortName"));
					naam.setCountry(listNonAirAward.getString("country"));
					naam.setPrice(listNonAirAward.getString("price"));
					list[i] = naam;
				}
			}
			// If neither shape matched, list keeps its earlier value, which is null on first load,
			// and the adapter is built from that.
			adapter = new NonAirAwardAdapter(getActivity(), R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			lounge.setAdapter(adapter);
		} catch (Exception e) {
			// Any parse error, including a missing top-level key or a missing award field, falls
			// back to a network fetch.
			e.printStackTrace();
			getNonAirAward();
		}
	}
	
	/**
	 * Fetches the executive-lounge awards from the catalog service, caches the reply, and fills
	 * list and the spinner once the reply arrives.
	 */
	private void getNonAirAward() {
		if(conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getActivity(), "json/listAirportNonAward.json");
				// The template holds a "#awardType" placeholder that is substituted as text before
				// parsing, so the value must not break the JSON string it sits in.
				content = content.replace("#awardType", "EXECUTIVE LOUNGE");
				JSONObject test = new JSONObject(content);
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST, 
						"https://api.example:8443/ffp-smile-default/1.0.0/CatalogService", 
						test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if(returnCode == -1) {
							if(getActivity()!=null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new ArchDialogFragment(getActivity(), new String(response)).show(getFragmentManager(), "ArchDialog");
									}
								});
							}
						}else{
							String res = new String(response);
							try{
								JSONObject listNonAirAwardResponse = new JSONObject(res).getJSONObject("listNonAirAwardResponse");
								// The inner response object is written to the cache before the
								// entries are parsed, so it is stored even if an award entry is
								// later missing a field.
								cache.writeCache(Cache.NON_AIR_CODE, listNonAirAwardResponse.toString());
								// Same object-or-array handling as readFromCache. list is assigned
								// on the network thread, and only the adapter binding moves to the
								// UI thread.
								if(listNonAirAwardResponse.optJSONObject("listNonAirAward") != null) {
									JSONObject listNonAirAward = listNonAirAwardResponse.getJSONObject("listNonAirAward");
									list = new NonAirAwardModel[1];
									NonAirAwardModel naam = new NonAirAwardModel();
									naam.setAwardCode(listNonAirAward.getString("awardCode"));
									naam.setCity(listNonAirAward.getString("city"));
									naam.setShortName(listNonAirAward.getString("shortName"));
									naam.setCountry(listNonAirAward.getString("country"));
									naam.setPrice(listNonAirAward.getString("price"));
									list[0] = naam;
								}else if(listNonAirAwardResponse.optJSONArray("listNonAirAward") != null) {
									JSONArray jsonArr = listNonAirAwardResponse.getJSONArray("listNonAirAward");
									list = new NonAirAwardModel[jsonArr.length()];
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject listNonAirAward = jsonArr.getJSONObject(i);
										NonAirAwardModel naam = new NonAirAwardModel();
										naam.setAwardCode(listNonAirAward.getString("awardCode"));
										naam.setCity(listNonAirAward.getString("city"));
										naam.setShortName(listNonAirAward.getString("shortName"));
										naam.setCountry(listNonAirAward.getString("country"));
										naam.setPrice(listNonAirAward.getString("price"));
										list[i] = naam;
									}
								}
								if(getActivity()!=null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter = new NonAirAwardAdapter(getActivity(), R.layout.simple_spinner_item, list);
											adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
											lounge.setAdapter(adapter);
										}
									});
								}
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(LoungeRedemption.this);
				cq.addConnection(ce);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}else{
			new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity").show(getFragmentManager(), "ArchDialog");
		}
	}

	
	/**
	 * Shows the result dialog with status, price and discount, plus one tappable row per
	 * certificate id. It must run on the UI thread, because it inflates views and shows an
	 * AlertDialog.
	 */
	private void statusDialog(String status, String totalPrice, String discount, final List<String> ids) {
		View view = inflater.inflate(R.layout.display_lounge_redemp_status, null);
		TypefaceTextView textStatus = (TypefaceTextView) view.findViewById(R.id.textStatus);
		TypefaceTextView textPrice = (TypefaceTextView) view.findViewById(R.id.textPrice);
		TypefaceTextView textDiscount = (TypefaceTextView) view.findViewById(R.id.textDiscount);
		LinearLayout layoutVoucher = (LinearLayout) view.findViewById(R.id.layoutVoucher);
		textStatus.setText(status);
		textPrice.setText(totalPrice);
		textDiscount.setText(discount);
		for (int i = 0; i < ids.size(); i++) {
			// Each id gets its own row from item_text, with the arrow icon hidden.
			View childView = inflater.inflate(R.layout.item_text, null);
			TypefaceTextView text = (TypefaceTextView) childView.findViewById(R.id.text);
			ImageView ivNext = (ImageView) childView.findViewById(R.id.ivNext);
			ivNext.setVisibility(View.GONE);
			text.setText(ids.get(i));
			// idx is copied into a final local so that each row's listener fetches its own id. A
			// tap calls getPdf for that certificate while the dialog stays open.
			final int idx = i;
			childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPdf(ids.get(idx));
				}
			});
			layoutVoucher.addView(childView);
		}
		// The Close button has a null listener, so it only dismisses the dialog.
		new AlertDialog.Builder(getActivity()).setTitle("Redemption Status").setView(view).setPositiveButton("Close", null).setInverseBackgroundForced(true).show();
	}
	
	/**
	 * Hides the soft keyboard using the given field's window token. Errors, such as a detached
	 * activity, are swallowed.
	 */
	public void hideKeyboard(final EditText et) {
    	try{
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(getActivity().INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}catch(Exception e) {
			
		}
    }
	
	/**
	 * Called through ProgressBarCallback from the connection queue. The work is posted to the UI
	 * thread, so the call is safe from a background thread and does nothing once the fragment is
	 * detached.
	 */
	@Override
	public void startProgressBar() {
		if(getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivPlane.startAnimation(rotate);
					// The keyboard is closed while the overlay covers the form.
					hideKeyboard(etVoucher);
					layoutLoading.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Reverses startProgressBar by stopping the rotation and hiding the overlay, again through the
	 * UI thread.
	 */
	@Override
	public void stopProgressBar() {
		if(getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivPlane.clearAnimation();
					layoutLoading.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Sends an analytics app-view hit for this screen on every start. The "&cd" parameter carries
	 * the screen name from resources.
	 */
	@Override
    public void onStart() {
            super.onStart();
            String screenName = getActivity().getResources().getString(R.string.lounge_redemption);
            // The host activity is cast to MilesActivity, so attaching this fragment to any other
            // activity throws ClassCastException here.
            EasyTracker easyTracker = EasyTracker.getInstance((MilesActivity) getActivity());
            easyTracker.set("&cd",screenName);
            easyTracker.send(MapBuilder.createAppView().build());
    }

}
