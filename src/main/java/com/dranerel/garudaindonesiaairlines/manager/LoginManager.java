/*
 * Logs a user in against the login service and records the session when the reply carries a
 * success status. login fills the logon template from assets with the user name, password,
 * stayLogin flag and device id, then posts it through a GarudaMilesConnection that uses headers
 * from a ConnectionEntity carrying a UEM action. The reply handler ends the UEM action and stops
 * the progress bar. It then treats status 00, 10 or 11 as success, storing the ticket number and
 * user id in Session and GAMobileSettings before notifying the listener. popUp casts the context
 * to Activity, so the context must be an Activity.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.elnetec.apm.uem.mobile.android.ElnetecUEM;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.ConnectionManager;
import id.co.asyst.mobile.android.manager.listeners.ConnectionListener;
import id.co.asyst.mobile.android.requestenums.RequestInfo;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.tools.Assets;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

	private Context context;

	/**
	 * Optional, but with no listener set a failure status from the server shows no alert either.
	 */
	private LoginListener loginListener;

	private ProgressBarCallback progressBarCallback;

	/**
	 * Created in the constructor, and written on a successful login under the keys is_login,
	 * ticketNumber and userId.
	 */
	private Session session;

	public static interface LoginListener {
		public void onLoginSuccess(boolean isNewUser);
		public void onLoginFailed(String errorMessage);
	}

	public LoginManager(Context context) {
		this.context = context;
		session = new Session(context);
	}

	@SuppressWarnings("static-access")
	public void login(String username, String password) {
		try {
			String content = Assets.readFromAssets(context, "json/logon.json");
			JSONObject test = new JSONObject(content);

			JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
			JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
			JSONObject loglogin = soapenvBody.getJSONObject("log:logon");
			// Throws if the template lacks userName or password; the outer catch reports this as
			// "Connection Problem".
			JSONObject userNameJson = loglogin.getJSONObject("userName");
			userNameJson.put("$", username);
			JSONObject passwordJson = loglogin.getJSONObject("password");
			passwordJson.put("$", password);
			GAMobileSettings settings = GAMobileSettings.getInstance(context);
			JSONObject stayLoginJson = new JSONObject();
			stayLoginJson.put("$", settings.stayLogin);
			JSONObject uniqueIdJson = new JSONObject();
			// The device IMEI is sent as uniqueId.
			uniqueIdJson.put("$", new String( CommonUtils.getIMEI(context) ) );

			// getJSONObject returns the nested objects that were edited in place, so these puts
			// store the same instances again and do not change the tree's content.
			loglogin.put("stayLogin", stayLoginJson);
			loglogin.put("uniqueId", uniqueIdJson);
			loglogin.put("userName", userNameJson);
			loglogin.put("password", passwordJson);

			soapenvBody.put("log:logon", loglogin);
			soapenvEnvelope.put("soapenv:Body", soapenvBody);
			test.put("soapenv:Envelope", soapenvEnvelope);

			// This entity is never submitted in this method; the request that is actually sent is
			// the GarudaMilesConnection below, which carries the entity's UEM action and headers.
			ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://ffp-gateway.example:8443/ffp-smile-default/1.0.0/LoginService", test.toString());
			// Starts a UEM action named login. Both connection callbacks call leaveAction, so it
			// is closed whether the request succeeds or fails.
			ce.setUemAction(ElnetecUEM.enterAction("login"));
			ce.setHeaders(CommonCons.getBadgerJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				@Override
				public void processResponse(final int returnCode, byte[] response) {
					if(returnCode==-1){
						((Activity)(context)).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Logger.log("Connection problem! 1 "+returnCode);
								Toast.makeText(context, "Connection problem!", Toast.LENGTH_LONG).show();
							}
						});
						Logger.log("Connection problem! 2");
						popUp("Connection Problem");
					}else{
						String res = new String(response);

						try {
							JSONObject json = new JSONObject(res);
							JSONObject logonResponse = json.getJSONObject("logonResponse");
							JSONObject returnRes = logonResponse.getJSONObject("return");

							if(!returnRes.getString("status").equals("00") && !returnRes.getString("status").equals("10")
									&& !returnRes.getString("status").equals("11")){
								if(loginListener != null) {
									loginListener.onLoginFailed(returnRes.getString("message"));
									popUp(returnRes.getString("message"));
								}
							}else {
								GAMobileSettings settings = GAMobileSettings.getInstance(context);
								boolean isNewUser = false;
								if(!returnRes.getString("userId").equals(settings.lastIdentity)) {
									settings.imagecardUrl = null;
									settings.lastIdentity = returnRes.getString("userId");
									isNewUser = true;
								}
								settings.firstLoadProfile = true;
								session.createSessionBoolean("is_login", true);
								session.createSessionString("ticketNumber",
										returnRes.getString("ticketNumber"));
								session.createSessionString("userId",returnRes.getString("userId"));
								settings.ticketNumber = returnRes.getString("ticketNumber");
								
								GAMobileSettings.save(context);
					
								if(loginListener != null) {
									loginListener.onLoginSuccess(isNewUser);
								}
								
							}
						}catch(JSONException e){
							Logger.log("Connection problem! 1");
							popUp("Connection Problem");
							e.printStackTrace();
						}
					}
				}
			});

			GarudaMilesConnection conn = new GarudaMilesConnection(context);
			conn.setRawPayload(test.toString());
			String tag = ce.getUemAction().getRequestTag(); // "" while the agent is not monitoring
			// The tag header is added only when a tag exists, so an unmonitored request carries
			// just the JSON header set.
			if (tag.length() > 0) ce.getHeaders().put(ce.getUemAction().getRequestTagHeader(), tag);
			// Uses the entity's headers: the same JSON header set GarudaMilesConnection starts
			// with, plus the request-tag header when one was added.
			conn.setHeadersData(ce.getHeaders());
			// Started just before the request, and stopped first thing in both onRequestComplete
			// and onRequestFailed.
			if(progressBarCallback != null) {
				progressBarCallback.startProgressBar();
			}
			conn.setConnectionListener(new id.co.asyst.mobile.android.manager.listeners.ConnectionListener() {
				@Override
				public void onRequestComplete(ConnectionManager connectionManager, int requestCode, String resultString) {
					// The action is ended before parsing, so the UEM timing covers the network
					// round trip only.
					ce.getUemAction().leaveAction();
					if(progressBarCallback != null) {
						progressBarCallback.stopProgressBar();
					}

					// Get Response
					String res = new String(resultString);

					try {
						JSONObject json = new JSONObject(res);
						JSONObject logonResponse = json.getJSONObject("logonResponse");
						JSONObject returnRes = logonResponse.getJSONObject("return");

						// Any status other than 00, 10 or 11 counts as a failure, so 01, for
						// example, reports the server's message. A missing status field throws and
						// ends up as "Connection Problem".
						if(!returnRes.getString("status").equals("00") && !returnRes.getString("status").equals("10")
								&& !returnRes.getString("status").equals("11")){
							if(loginListener != null) {
								loginListener.onLoginFailed(returnRes.getString("message"));
								popUp(returnRes.getString("message"));
							}
						}else {
							GAMobileSettings settings = GAMobileSettings.getInstance(context);
							boolean isNewUser = false;
							// equals(null) is false, so the first login with no stored identity
							// also counts as a new user and clears the cached card image URL.
							if(!returnRes.getString("userId").equals(settings.lastIdentity)) {
								settings.imagecardUrl = null;
								settings.lastIdentity = returnRes.getString("userId");
								isNewUser = true;
							}
							settings.firstLoadProfile = true;
							session.createSessionBoolean("is_login", true);
							session.createSessionString("ticketNumber",
									returnRes.getString("ticketNumber"));
							session.createSessionString("userId",returnRes.getString("userId"));
							// Session and settings are both written and saved before
							// onLoginSuccess, so the listener sees the ticket already persisted.
							settings.ticketNumber = returnRes.getString("ticketNumber");
							
							GAMobileSettings.save(context);
				
							if(loginListener != null) {
								loginListener.onLoginSuccess(isNewUser);
							}
							
						}
					}catch(JSONException e){
						Logger.log("Connection problem! 1");
						popUp("Connection Problem");
						e.printStackTrace();
					}
				}

				@Override
				public void onRequestFailed(ConnectionManager connectionManager, int requestCode, RequestInfo requestInfo) {
					ce.getUemAction().leaveAction();
					if(progressBarCallback != null) {
						progressBarCallback.stopProgressBar();
					}
					popUp("Connection Problem");
				}
			});
			conn.request("https://ffp-gateway.example:8443/ffp-smile-default/1.0.0/LoginService");
		} catch (Exception e) {
			e.printStackTrace();
			if(loginListener != null) {
				loginListener.onLoginFailed("Connection Problem");
			}
			popUp("Connection Problem");
		}
	}

	/**
	 * Posts to the UI thread so it can be called from response callbacks. An empty message is
	 * replaced with a default apology text, while a null message is shown as it is.
	 */
	private void popUp(final String message){
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String msgShow = message;
				if("".equals(message)){
					msgShow = "Sorry, You fail to login, service not available now. Please try again";
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder
						.setMessage(msgShow)
						.setPositiveButton("OK", null);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	public ProgressBarCallback getProgressBarCallback() {
		return progressBarCallback;
	}

	public void setProgressBarCallback(ProgressBarCallback progressBarCallback) {
		this.progressBarCallback = progressBarCallback;
	}

	public LoginListener getLoginListener() {
		return loginListener;
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}

}
