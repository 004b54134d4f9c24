/*
 * Shows a loyalty member's mileage statement screen. It first fills the balance, the miles needed
 * for the next tier and the effective and expiry dates from a cached profile. It then queues two
 * requests on the shared ConnectionQueue, one for the statement list and one for the miles-expiry
 * notice. Each request body is a SOAP envelope in JSON form, read from an asset template, with the
 * session ticket number set as the WS-Security username. Tapping a statement row sends a third
 * request that saves the returned PDF to Downloads and opens it. A response carrying "faultcode"
 * sends the user to LoginActivity.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.MilesStatementAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.MilesStatementModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.utils.DateUtils;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MileageStatementFragment extends Fragment {

	/**
	 * Checked for online state before each of the three requests; created in onCreateView, so no
	 * request method may run before it.
	 */
	private Connection conn;
	/**
	 * The same instance backs the adapter, so it may only be changed on the UI thread and then
	 * followed by notifyDataSetChanged; the row click listener reads it by position.
	 */
	private List<MilesStatementModel> list;
	private MilesStatementAdapter adapter;
	private TypefaceTextView textMilesToGo, textMiles, textEffectiveDate,
			textExpiryDate, textAboutMiles;
	private RelativeLayout layoutMilesToRedeem, layoutLoading;
	/**
	 * Spins the plane icon while the statement list loads; it is cleared when that response
	 * arrives, whatever its outcome.
	 */
	private Animation rotate;
	private ImageView ivPlane;
	private Cache cache;
	private Session session;
	/**
	 * Created once in onCreateView and reused by getPdf, which shows it before its request and
	 * dismisses it in the callback.
	 */
	private ProgressDialog pd;

	/**
	 * Binds the views, fills the header from the cache and starts both network loads, so every
	 * field that the callbacks touch is set before any response can arrive.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		conn = new Connection(getActivity());
		session = new Session(getActivity());
		final View view = inflater.inflate(
				R.layout.fragment_miles_mileage_statement, container, false);
		// Showing and then at once dismissing leaves a built dialog that getPdf can show again
		// without creating a new one.
		pd = ProgressDialog.show(getActivity(), "", "Loading...", true);
		pd.dismiss();
		layoutMilesToRedeem = (RelativeLayout) view
				.findViewById(R.id.layoutMilesToRedeem);
		// Hidden until the expiry-notification response reveals it; stays hidden if that call
		// fails or is skipped.
		layoutMilesToRedeem.setVisibility(View.GONE);
		textEffectiveDate = (TypefaceTextView) view
				.findViewById(R.id.textEffectiveDate);
		textExpiryDate = (TypefaceTextView) view
				.findViewById(R.id.textExpiryDate);
		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		textMilesToGo = (TypefaceTextView) view
				.findViewById(R.id.textMilesToGo);
		textMiles = (TypefaceTextView) view.findViewById(R.id.textMiles);
		textAboutMiles = (TypefaceTextView) view
				.findViewById(R.id.textAboutMiles);
		textAboutMiles.setVisibility(View.GONE);
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		ivPlane.startAnimation(rotate);
		// Calendar.MONTH is zero-based, so it goes to getMonthOfYearShort unchanged; this label
		// stays today's date unless the cached profile supplies one.
		Calendar c = Calendar.getInstance();
		String to = c.get(Calendar.DAY_OF_MONTH) + " "
				+ DateUtils.getMonthOfYearShort(c.get(Calendar.MONTH)) + " "
				+ c.get(Calendar.YEAR);
		textEffectiveDate.setText("Effective Date : " + to);

		final ListView elv = (ListView) view.findViewById(R.id.listStatement);
		list = new ArrayList<MilesStatementModel>();
		adapter = new MilesStatementAdapter(getActivity(), list);
		elv.setAdapter(adapter);

		elv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the shared list, which holds the same rows the adapter
				// shows.
				getPdf(list.get(position).getMileageStatementId());
			}
		});

		cache = new Cache(getActivity());
		
		// Without a cached profile all four header fields show "-"; the statement and expiry
		// requests still run either way.
		if (cache.isCacheExists(Cache.PROFILE_CODE)) {
			try {
				String customerProfileStr = cache.getCache(Cache.PROFILE_CODE);

				JSONObject customerProfile = new JSONObject(
						customerProfileStr.toString());
				JSONObject customerInfo = customerProfile
						.getJSONObject("customerInfo");

				textMiles.setText(customerInfo.getString("accountBalance")
						+ " Current Balance");

				int tierMileage = JSONHelper.getInt(customerInfo,
						"tierMileage");

				// The miles-to-go line appears only when the profile has nextTierMileage and the
				// tier name is not "World"; otherwise it is made INVISIBLE, which keeps its layout
				// space.
				if (customerInfo.has("nextTierMileage")
						&& !("World".equals(customerInfo
								.getString("memberTierName")))) {
					int nextTier = Integer.parseInt(customerInfo
							.getString("nextTierMileage"));
					// With nextTier 50000 and tierMileage 42000 the text shows 8000; with
					// tierMileage 52000 the result is -2000 and is clamped to 0.
					int togo = nextTier - tierMileage;

					if (togo < 0) {
						togo = 0;
					}

					textMilesToGo.setText("You need " + togo
							+ " to upgrade your membership");
				} else {
					textMilesToGo.setVisibility(View.INVISIBLE);
				}

				JSONObject efectiveDate = customerInfo
						.getJSONObject("efectiveDate");

				// The profile's month is one-based, so 1 is subtracted before lookup: "3" becomes
				// index 2, the same index Calendar.MONTH would use.
				textEffectiveDate.setText("Effective Date: "
						+ efectiveDate.getString("day")
						+ " "
						+ DateUtils.getMonthOfYearShort(Integer
								.parseInt(efectiveDate.getString("month")) - 1)
						+ " " + efectiveDate.getString("year"));

				JSONObject expiryDate = customerInfo
						.getJSONObject("expiryDate");
				textExpiryDate.setText("Expiry Date: "
						+ expiryDate.getString("day")
						+ " "
						+ DateUtils.getMonthOfYearShort(Integer
								.parseInt(expiryDate.getString("month")) - 1)
						+ " " + expiryDate.getString("year"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			textMiles.setText("-");
			textMilesToGo.setText("-");
			textEffectiveDate.setText("-");
			textExpiryDate.setText("-");
		}

		// Both calls only queue their requests; results land later through the callbacks.
		getMilesStatement();
		getMileageExpiryNotif();

		return view;
	}

	/**
	 * Fetches one statement's PDF by id, writes it to the public Downloads folder as "<id>.pdf"
	 * and asks the system to open it.
	 */
	private void getPdf(final String mileageStatementId) {
		if (conn.isOnline()) {
			try {
				pd.show();
				// The template's nested objects are taken out, filled and put back level by level,
				// so the final test.toString() carries both the username and the statement id.
				String content = Assets.readFromAssets(getActivity(),
						"json/printMileageStatement.json");

				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope
						.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader
						.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity
						.getJSONObject("wsse:UsernameToken");
				// The ticket number comes from the session with an empty-string default when none
				// is stored.
				wsseUsernameToken.put(
						"wsse:Username",
						Payload.createJSON("$",
								session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);

				JSONObject soapenvBody = soapenvEnvelope
						.getJSONObject("soapenv:Body");
				JSONObject accprintMileageStatement = soapenvBody
						.getJSONObject("acc:printMileageStatement");
				// The tapped row's id is the only value that changes between PDF requests.
				accprintMileageStatement.put("mileageStatementId",
						Payload.createJSON("$", mileageStatementId));
				soapenvBody.put("acc:printMileageStatement",
						accprintMileageStatement);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);

				test.put("soapenv:Envelope", soapenvEnvelope);

				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://services.example:8443/ffp-smile-default/1.0.0/AccountService",
						test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new me.architania.archlib.callback.ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode,
							final byte[] response) {
						// The progress dialog is closed for every outcome, before the return code
						// is checked.
						pd.dismiss();
						// A return code of -1 marks a failed connection; the response bytes are
						// then shown as the message of an error dialog on the UI thread.
						if (returnCode == -1) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										new ArchDialogFragment(
												getActivity(),
												new String(response)).show(
												getFragmentManager(), "ArchDialog");
									}
								});
							}
						} else {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);

								// A fault reply restarts LoginActivity with type 1 and flags that
								// clear the task, so the user cannot go back to this screen.
								if (data.has("faultcode")) {
									Intent intent = new Intent(getActivity(),
											LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);

									intent.putExtras(extras);

									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									
									startActivity(intent);
								} else {
									JSONObject printMileageStatementResponse = data
											.getJSONObject("printMileageStatementResponse");
									JSONObject mileageStatement = printMileageStatementResponse
											.getJSONObject("mileageStatement");
									String byteString = mileageStatement
											.getString("pdfData");
									// pdfData holds the whole file as Base64; the decoded bytes
									// are written unchanged.
									byte[] bytes = Base64.decode(byteString,
											Base64.DEFAULT);

									File downloadDir = Environment
											.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
									File file = new File(downloadDir,
											mileageStatementId + ".pdf");
									// The file's canonical path must begin with the Downloads
									// folder's canonical path plus a separator. An id such as
									// "../x" resolves outside that folder, throws, and ends in the
									// catch below with nothing written.
									String basePath = downloadDir
											.getCanonicalPath() + File.separator;
									if (!file.getCanonicalPath().startsWith(
											basePath)) {
										throw new IllegalArgumentException(
												"Invalid mileage statement id");
									}
									FileOutputStream fos = new FileOutputStream(
											file);
									// The stream is closed in finally, so a failed write still
									// releases the file handle.
									try {
										fos.write(bytes);
										fos.flush();
									} finally {
										fos.close();
									}
									// The file URI is handed to any app that accepts
									// application/pdf.
									Uri path = Uri.fromFile(file);
									Intent pdfOpenintent = new Intent(
											Intent.ACTION_VIEW);
									pdfOpenintent
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									pdfOpenintent.setDataAndType(path,
											"application/pdf");
									try {
										// If no app can show PDFs, the exception is dropped and
										// the saved file stays in Downloads.
										startActivity(pdfOpenintent);
									} catch (ActivityNotFoundException e) {

									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				// The queue is a process-wide singleton that runs the request and later calls
				// processResponse.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
				pd.dismiss();
			}
		} else {
			new ArchDialogFragment(
					getActivity(),
					"This device is not connect to the internet. Please check your internet connectivity")
					.show(getFragmentManager(), "ArchDialog");
		}
	}

	/**
	 * Loads the list of statements, turns each into a MilesStatementModel with formatted from and
	 * until dates, and puts them in the shared list.
	 */
	private void getMilesStatement() {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getActivity(),
						"json/listMilesStatement.json");

				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope
						.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader
						.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity
						.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put(
						"wsse:Username",
						Payload.createJSON("$",
								session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);

				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://services.example:8443/ffp-smile-default/1.0.0/AccountService",
						test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new me.architania.archlib.callback.ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode,
							final byte[] response) {
						// The loading spinner and overlay are removed for every return code,
						// success or failure.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									ivPlane.clearAnimation();
									layoutLoading.setVisibility(View.GONE);
								}
							});
						}
						if (returnCode == -1) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										new ArchDialogFragment(
												getActivity(),
												new String(response)).show(
												getFragmentManager(), "ArchDialog");
									}
								});
							}
						} else {
							String res = new String(response);
							try {
								// Clearing first means an old list is never mixed with the new
								// reply.
								list.clear();
								JSONObject data = new JSONObject(res);

								if (data.has("faultcode")) {
									Intent intent = new Intent(getActivity(),
											LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);

									intent.putExtras(extras);

									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								} else {
									// The array path gathers rows in a separate list and only adds
									// them to the shared list on the UI thread, all in one step.
									try {
										final JSONObject listMileageStatementResponse = data
												.getJSONObject("listMileageStatementResponse");
										JSONArray mileageStatements = listMileageStatementResponse
												.getJSONArray("mileageStatements");
										final List<MilesStatementModel> rows = new ArrayList<MilesStatementModel>();
										for (int i = 0; i < mileageStatements
												.length(); i++) {
											JSONObject obj = mileageStatements
													.getJSONObject(i);

											MilesStatementModel msm = new MilesStatementModel();
											msm.setFileName(obj
													.getString("fileName"));
											msm.setMileageStatementId(obj
													.getString("mileageStatementId"));
											msm.setTempKey(obj
													.getString("tempKey"));
											msm.setUrl(obj.getString("url"));

											JSONObject fromDatePeriod = obj
													.getJSONObject("fromDatePeriod");
											// Each period's one-based month is shifted down by
											// one, as in the header dates, before the short month
											// name is looked up.
											String from = fromDatePeriod
													.getString("day")
													+ " "
													+ DateUtils.getMonthOfYearShort(Integer
															.parseInt(fromDatePeriod
																	.getString("month")) - 1)
													+ " "
													+ fromDatePeriod
															.getString("year");
											msm.setFrom(from);

											JSONObject untilDatePeriod = obj
													.getJSONObject("untilDatePeriod");
											String to = untilDatePeriod
													.getString("day")
													+ " "
													+ DateUtils.getMonthOfYearShort(Integer
															.parseInt(untilDatePeriod
																	.getString("month")) - 1)
													+ " "
													+ untilDatePeriod
															.getString("year");
											msm.setTo(to);

											rows.add(msm);
										}
										// Rows are dropped if the fragment has lost its activity
										// by the time the reply arrives.
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {

												@Override
												public void run() {
													// The list is filled and its adapter notified on the UI
													// thread, because the callback may arrive on a worker thread.
													list.addAll(rows);
													adapter.notifyDataSetChanged();
												}
											});
										}
									} catch (JSONException e) {
										// a single statement comes as an object instead of an array
										final JSONObject listMileageStatementResponse = data
												.getJSONObject("listMileageStatementResponse");
										JSONObject mileageStatements = listMileageStatementResponse
												.getJSONObject("mileageStatements");

										// This path builds a single model with the same fields and
										// date formatting as one pass of the array loop.
										MilesStatementModel msm = new MilesStatementModel();
										msm.setFileName(mileageStatements
												.getString("fileName"));
										msm.setMileageStatementId(mileageStatements
												.getString("mileageStatementId"));
										msm.setTempKey(mileageStatements
												.getString("tempKey"));
										msm.setUrl(mileageStatements
												.getString("url"));

										JSONObject fromDatePeriod = mileageStatements
												.getJSONObject("fromDatePeriod");
										String from = fromDatePeriod
												.getString("day")
												+ " "
												+ DateUtils.getMonthOfYearShort(Integer
														.parseInt(fromDatePeriod
																.getString("month")) - 1)
												+ " "
												+ fromDatePeriod
														.getString("year");
										msm.setFrom(from);

										JSONObject untilDatePeriod = mileageStatements
												.getJSONObject("untilDatePeriod");
										String to = untilDatePeriod
												.getString("day")
												+ " "
												+ DateUtils.getMonthOfYearShort(Integer
														.parseInt(untilDatePeriod
																.getString("month")) - 1)
												+ " "
												+ untilDatePeriod
														.getString("year");
										msm.setTo(to);

										// The single row is added on the UI thread, just as the
										// array rows are.
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {

												@Override
												public void run() {
													list.add(msm);
													adapter.notifyDataSetChanged();
												}
											});
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// Clears the shared queue's progress-bar callback before this request is added.
				cq.setProgressBarCallback(null);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			new ArchDialogFragment(
					getActivity(),
					"This device is not connect to the internet. Please check your internet connectivity")
					.show(getFragmentManager(), "ArchDialog");
		}
	}
	
	/**
	 * Asks for miles about to expire and, on a usable reply, shows the remaining balance in the
	 * banner that onCreateView hid.
	 */
	private void getMileageExpiryNotif() {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getActivity(),
						"json/getMileageExpiry.json");

				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope
						.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader
						.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity
						.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put(
						"wsse:Username",
						Payload.createJSON("$",
								session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);

				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://services.example:8443/ffp-smile-default/1.0.0/AccountService",
						test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new me.architania.archlib.callback.ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode,
							final byte[] response) {
						// A failed connection (-1) is ignored here, so the banner simply stays
						// hidden.
						if (returnCode != -1) {
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								final JSONObject getMileageExpiryNotificationResponse = data
										.getJSONObject("getMileageExpiryNotificationResponse");
								
								JSONObject mileageExpiryNotifications = null;
								// optJSONObject returns null when the value is an array, and then
								// the first array element is used; if the key is missing,
								// getJSONArray throws and the catch below leaves the banner
								// hidden.
								if (getMileageExpiryNotificationResponse.optJSONObject("mileageExpiryNotifications") != null) { 
									mileageExpiryNotifications = getMileageExpiryNotificationResponse
											.getJSONObject("mileageExpiryNotifications");
								} else {
									mileageExpiryNotifications = getMileageExpiryNotificationResponse
											.getJSONArray("mileageExpiryNotifications").getJSONObject(0);
								}
								
								// The value is captured as final so the UI-thread Runnable can
								// read it.
								final String remainingBalance = JSONHelper.getString(mileageExpiryNotifications, "remainingBalance");
								
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
		
										@Override
										public void run() {
											// The text and the containing layout are both made
											// visible, since onCreateView hid both.
											textAboutMiles
													.setText(remainingBalance
															+ " miles about to expire.");
											textAboutMiles
													.setVisibility(View.VISIBLE);
											layoutMilesToRedeem
													.setVisibility(View.VISIBLE);
										}
									});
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
		} else {
			((MilesActivity)getActivity()).toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	/**
	 * Sends an analytics screen view each time the fragment starts, with the screen name taken
	 * from a string resource and set under "&cd".
	 */
	@Override
	public void onStart() {
		super.onStart();
		String screenName = getActivity().getResources().getString(R.string.mileage_statement);
		EasyTracker easyTracker = EasyTracker.getInstance((MilesActivity)getActivity());
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
