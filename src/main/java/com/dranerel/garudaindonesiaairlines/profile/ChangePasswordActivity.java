/*
 * Sets a new password for the signed-in member. It is opened from the profile list and, after a
 * successful forgot-password request, from ForgotPassword, which stores the ticket it received in
 * Session; so the request carries the Session ticket number, not GAMobileSettings'. The new
 * password follows the registration rules (Register3Activity). The request is a JSON-encoded SOAP
 * envelope built from an asset template and posted to the LoginService through the shared
 * ConnectionQueue; this activity, as its ProgressBarCallback, locks the form while it runs.
 */
package com.dranerel.garudaindonesiaairlines.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.validator.PasswordValidator;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONObject;

/**
 * Is the shared queue's ProgressBarCallback for its own request. startProgressBar and
 * stopProgressBar swap the Update button for the loading layout and lock both fields, so no second
 * request can start from this screen while one runs.
 */
public class ChangePasswordActivity extends ActionBarActivity implements ProgressBarCallback {
	private Connection conn;
	private Session session;
	
	private EditText etPassword, etRePassword;
	private Button btnUpdate;
	private RelativeLayout layoutLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conn = new Connection(getApplicationContext());
		session = new Session(getApplicationContext());
		
		setContentView(R.layout.activity_garudamiles_profile_password);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Change Password");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		etPassword = (EditText) findViewById(R.id.etPassword);
		etRePassword = (EditText) findViewById(R.id.etConfirmPassword);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed before any check, so outer spaces are neither counted
				// nor sent: "  Abcdefg1 " becomes the 8-character "Abcdefg1".
				String password = etPassword.getText().toString().trim();
				String rePassword = etRePassword.getText().toString().trim();
				
				// The checks run in order and only the first failing one is shown. "abc def" in
				// both fields passes the empty and mismatch checks and stops at length with 7
				// characters; "abcd efgh" has 9 and stops at the white-space check.
				if (password.length() == 0) {
					popUp("Insert your new password");
				} else if (rePassword.length() == 0) {
					popUp("Retype your new password");
				} else if (!password.equals(rePassword)) {
					popUp("Password mismatch");
				} else if (password.length() < 8) {
					popUp("Password at least 8 characters");
				} else if (password.contains(" ")) {
					popUp("Password must not contain white space");
				} else if (!PasswordValidator.validatePassword(password)) {
					popUp("Password must consist of capital letters, number, and/or special character.");
				} else {
					// rePassword equals password here, but both are passed on because the envelope
					// has separate password and repeatPassword fields.
					changePassword(password, rePassword);
				}
			}
		});
	}
	
	private void changePassword(String password, String rePassword) {
		// Connectivity is checked first, so offline no template is read and nothing is queued.
		if (conn.isOnline()) {
			try {
				// The envelope starts from the asset template. Only the username token and the two
				// password fields are replaced; every other node is sent as the template holds it.
				String content = Assets.readFromAssets(getApplicationContext(), "json/changePassword.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject wsseUsernameToken = soapenvEnvelope.getJSONObject("soapenv:Header")
						.getJSONObject("wsse:Security").getJSONObject("wsse:UsernameToken");
				// The ticket is read from Session when the request is built, so a ticket stored
				// after onCreate is still used; each value is wrapped as {"$": value}.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				JSONObject logChangePassword = soapenvEnvelope.getJSONObject("soapenv:Body").getJSONObject("log:changePassword");
				logChangePassword.put("password", Payload.createJSON("$", password));
				logChangePassword.put("repeatPassword", Payload.createJSON("$", rePassword));
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/LoginService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A returnCode of -1 is handled as a connection failure without reading
						// the body; any other code goes on to parse the response.
						if (returnCode == -1) {
							popUp("Connection Problem");
						} else {
							try {
								JSONObject data = new JSONObject(new String(response));
								// A fault means the ticket is no longer valid: sign in again.
								if (data.has("faultcode")) {
									Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									// CLEAR_TOP finishes the activities above a LoginActivity
									// already in the task, this one included.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {
									JSONObject result = data.getJSONObject("changePasswordResponse").getJSONObject("return");
									// Status "00", compared ignoring case, is the only success;
									// the fields are then cleared on the UI thread.
									if (result.getString("status").equalsIgnoreCase("00")) {
										popUp("Password Changed");
										runOnUiThread(new Runnable() {
											public void run() {
												etPassword.setText("");
												etRePassword.setText("");
											}
										});
									} else {
										String message = JSONHelper.getString(result, "message");
										// A server message is shown as it is; an empty one falls
										// back to the generic failure text.
										popUp(message.length() > 0 ? message : "Fail to change your password");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								popUp("Fail to change your password");
							}
						}
					}
				});
				
				// The queue is one shared instance, so the callback is set again before each
				// request to make this form the one that locks and unlocks.
				ConnectionQueue cq = ConnectionQueue.getInstance();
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
		// Posts through runOnUiThread so processResponse can call it whatever thread the queue
		// uses; each call shows its own dialog.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangePasswordActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.create().show();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes this activity; the item still goes to the superclass afterwards.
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
				etPassword.setEnabled(false);
				etRePassword.setEnabled(false);
			}
		});
	}
	
	@Override
	public void stopProgressBar() {
		// Restores the form as startProgressBar found it, keeping the typed passwords so a failed
		// request can be sent again.
		runOnUiThread(new Runnable() {
			public void run() {
				btnUpdate.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);
				etPassword.setEnabled(true);
				etRePassword.setEnabled(true);
			}
		});
	}
}
