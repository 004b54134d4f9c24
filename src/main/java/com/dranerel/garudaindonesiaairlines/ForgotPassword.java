/*
 * Lets a member who forgot a password prove who they are with a username, a date of birth and the
 * name on the card, then sends these to a login-helper web service. A date picker dialog fills the
 * date field as dd-MM-yyyy. The submit handler checks that all three fields are non-empty and
 * calls loginHelper, which loads a SOAP-style JSON template from assets, fills it in and queues a
 * POST on the shared ConnectionQueue. The queue drives startProgressBar and stopProgressBar on
 * this activity. The response callback either shows the service's messages or, on success, stores
 * a logged-in session and moves to ChangePasswordActivity.
 */
package com.dranerel.garudaindonesiaairlines;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.profile.ChangePasswordActivity;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends ActionBarActivity implements ProgressBarCallback{
	private EditText etUsername, etDob,etNameOn;
	private Button btnSubmit;
	private RelativeLayout layoutLoading;

	private Connection conn;
	private Session session;

	/**
	 * These are seeded with today's date when the activity is built. They are read only when the
	 * date dialog is first created, and onDateSet overwrites them with the picked date.
	 */
	Calendar c = Calendar.getInstance();
	int dobyear      = c.get(Calendar.YEAR);
	int dobmonth = c.get(Calendar.MONTH);
	int dobday     = c.get(Calendar.DAY_OF_MONTH);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		conn = new Connection(getApplicationContext());
		session = new Session(getApplicationContext());

		getSupportActionBar().setTitle("Forgot Password");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);

		etUsername = (EditText)findViewById(R.id.textUsername);
		etDob = (EditText)findViewById(R.id.textDob);
		etNameOn = (EditText)findViewById(R.id.textNameOn);

		btnSubmit = (Button)findViewById(R.id.buttonForgot);

		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		layoutLoading.setVisibility(View.GONE);


		// Opening on focus gain catches the first tap into the field, and the click listener
		// covers later taps once the field already has focus. Both use dialog id 1, which
		// onCreateDialog maps to the date picker.
		etDob.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDialog(1);
				}
			}
		});
		etDob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = etUsername.getText().toString().trim();
				String dob = etDob.getText().toString().trim();
				String name = etNameOn.getText().toString().trim();

				// Values are trimmed first, so a field holding only spaces counts as empty and
				// nothing is sent.
				if(username.length()>0&&dob.length()>0&&name.length()>0){
					loginHelper(username, dob, name);
				}else{
					popUp("All fields are mandatory. Please fill it up");
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog =  new DatePickerDialog(this, pickerListener, dobyear, dobmonth,dobday);
			// get private datefield of date picker
			try {
				// Reaches the dialog's private DatePicker through reflection. If the field is
				// missing or inaccessible, the exception is printed and the dialog is still
				// returned with its default layout.
				Field mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
				mDatePickerField.setAccessible(true);

				DatePicker mDatePickerInstance = (DatePicker) mDatePickerField.get(dialog);

				// setCalendarViewShown needs API level 11, so older devices skip it and keep their
				// usual picker.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mDatePickerInstance.setCalendarViewShown(false);
				}

				// Blocking descendant focus stops the picker's inner fields from taking focus, so
				// the date changes only through the picker's controls.
				mDatePickerInstance.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			break;
		}
		return dialog;
	}
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
			dobyear  = selectedYear;
			dobmonth = selectedMonth;
			dobday   = selectedDay;
			Calendar c = Calendar.getInstance();
			c.set(dobyear, dobmonth, dobday);
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			etDob.setText(sdf.format(c.getTime()));
		}
	};

	private void loginHelper(final String username, String dob, String name){
		if(conn.isOnline()){
			try{
				String content = Assets.readFromAssets(getApplicationContext(), "json/loginHelper.json");
				JSONObject test = new JSONObject(content);

				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject logloginHelper = soapenvBody.getJSONObject("log:loginHelper");

				// Each value is wrapped by Payload.createJSON under the "$" key before it replaces
				// the template's entry.
				logloginHelper.put("username", Payload.createJSON("$", username));

				JSONObject fieldForgetPassword = logloginHelper.getJSONObject("fieldForgetPassword");

				fieldForgetPassword.put("nameOnCard", Payload.createJSON("$", name));

				JSONObject dateOfBirth = fieldForgetPassword.getJSONObject("dateOfBirth");
				// Relies on the dd-MM-yyyy text from onDateSet: "05-03-1990" splits into day "05",
				// month "03" and year "1990".
				String[] splits = dob.split("-");

				dateOfBirth.put("day",Payload.createJSON("$", splits[0]));
				dateOfBirth.put("month", Payload.createJSON("$",splits[1]));
				dateOfBirth.put("year", Payload.createJSON("$",splits[2]));

				fieldForgetPassword.put("dateOfBirth", dateOfBirth);
				logloginHelper.put("fieldForgetPassword", fieldForgetPassword);

				soapenvBody.put("log:loginHelper", logloginHelper);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				test.put("soapenv:Envelope", soapenvEnvelope);

				ConnectionEntity ce = new ConnectionEntity(Connection.POST,"https://api.example:8443/ffp-smile-default/1.0.0/LoginService",test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A return code of -1 shows the raw response bytes as the message text.
						// Every other code is parsed as JSON.
						if(returnCode == -1){
							popUp(new String(response));
						}
						else{
							String res = new String(response);
							try {
								// resultMessage is first read as a single object. A resultStatus
								// of "success", in any letter case, leads to the change-password
								// prompt; any other status shows its description.
								final JSONObject resultMessage = new JSONObject(res).getJSONObject("loginHelperResponse").getJSONObject("resultMessage");
								if(resultMessage.getString("resultStatus").equalsIgnoreCase("success")){
									runOnUiThread(new Runnable() {
										public void run() {
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForgotPassword.this);
											alertDialogBuilder.setTitle("Information");
											alertDialogBuilder.setMessage("Go to Change Password Page and change your password imediately")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													try {
														// On OK the user is marked logged in, the service's
														// description is kept as ticketNumber and the
														// entered username as userId. The screen then
														// finishes, so back does not return to it.
														session.createSessionBoolean("is_login", true);
														session.createSessionString("ticketNumber", resultMessage.getString("description"));
														GAMobileSettings.getInstance(getApplicationContext()).ticketNumber = resultMessage.getString("description");
														GAMobileSettings.save(getApplicationContext());
														session.createSessionString("userId", username);
														Intent intentLogin = new Intent(getApplicationContext(), ChangePasswordActivity.class);
														startActivity(intentLogin);
														finish();
													} catch (Exception e2) {
													}
												}
											});

											AlertDialog alertDialog = alertDialogBuilder.create();
											alertDialog.show();
										}
									});
								}else
									popUp(resultMessage.getString("description"));
							} catch (JSONException e) {
								// Reached when resultMessage is not a single object. It is then
								// read as an array and every description is joined with a trailing
								// newline, so entries "A" and "B" show on two lines.
								try {
									JSONArray resultMessage = new JSONObject(res).getJSONObject("loginHelperResponse").getJSONArray("resultMessage");
									String message = "";
									for(int i = 0; i < resultMessage.length(); i++){
										message += resultMessage.getJSONObject(i).getString("description")+"\n";
									}
									Logger.log("message 2=>"+message);
									popUp(message);
								} catch (JSONException e1) {
									e1.printStackTrace();
									popUp("Unable to process the server response. Please try again");
								}
								e.printStackTrace();
							}
						}
					}
				});
				// The queue is a shared instance. Registering this activity as its progress
				// callback lets the form switch between editable and loading states while the
				// request runs.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}

	/**
	 * Posting to the UI thread lets the connection callback call this as well as the click
	 * handlers.
	 */
	public void popUp(final String message){
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForgotPassword.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message)
				.setPositiveButton("OK", null);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home finishes the activity, and the item is still passed to the superclass afterwards.
		case android.R.id.home: finish(); break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				etDob.setEnabled(false);
				etUsername.setEnabled(false);
				etNameOn.setEnabled(false);

				btnSubmit.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
			}
		});
	}
	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				etDob.setEnabled(true);
				etUsername.setEnabled(true);
				etNameOn.setEnabled(true);


				btnSubmit.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onStart(){
		super.onStart();
		// Reports a screen view to Google Analytics each time the activity starts, with the
		// forgot_password string as the screen name in the "&cd" field.
		String screenName = getResources().getString(R.string.forgot_password);
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
