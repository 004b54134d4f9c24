/*
 * Login screen that validates the username and password, hands them to LoginManager and opens
 * ContentActivity when login succeeds. LoginManager receives this activity as its
 * ProgressBarCallback, so startProgressBar and stopProgressBar lock and unlock the form around the
 * request. It also keeps the stay-logged-in choice in GAMobileSettings and ends the session when
 * launched with a timeout extra. Its other controls lead to registration, password recovery, the
 * saved card view, or straight to content.
 */
package com.dranerel.garudaindonesiaairlines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.manager.LoginManager;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.view.TypefaceTextView;

public class LoginActivity extends Activity implements ProgressBarCallback{

	private EditText textNumber, textPassword;
	private Button buttonLogin;
	private Button buttonSkip, buttonShowMycard;
	private TypefaceTextView textRegister, textForgotPassword;
	private CheckBox stayLoginCheckBox;
	private RelativeLayout layoutLoading;

	private Connection conn;
	private Session session;
	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		conn = new Connection(getApplicationContext());
		session = new Session(getApplicationContext());

		textNumber = (EditText)findViewById(R.id.textUsername);
		textPassword = (EditText)findViewById(R.id.textPassword);

		buttonLogin = (Button)findViewById(R.id.buttonLogin);
		buttonSkip = (Button)findViewById(R.id.buttonSkip);
		buttonShowMycard = (Button)findViewById(R.id.buttonShowCard);

		textRegister = (TypefaceTextView)findViewById(R.id.textRegister);
		textForgotPassword = (TypefaceTextView)findViewById(R.id.textForgot);

		stayLoginCheckBox = (CheckBox)findViewById(R.id.stay_login_checkbox);

		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		layoutLoading.setVisibility(View.GONE);

		textPassword.setTypeface(Typeface.DEFAULT);
		textPassword.setTransformationMethod(new PasswordTransformationMethod());
		// The box is checked before the listener is attached, so this default does not write
		// settings.stayLogin; only a later toggle by the user saves it.
		stayLoginCheckBox.setChecked(true);
        // On API 18 and below, the framework's holo light checkbox drawable is looked up by name.
        // getIdentifier returns 0 if the system has no such resource.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int id = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
            stayLoginCheckBox.setButtonDrawable(id);
        }

		final GAMobileSettings settings = GAMobileSettings.getInstance(this);
		stayLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every toggle updates the shared settings instance and saves it at once.
				settings.stayLogin = isChecked;
				Logger.log("settings.stayLogin=>"+settings.stayLogin);
				GAMobileSettings.save(getApplicationContext());
			}
		});

		extras = this.getIntent().getExtras();
		if(extras != null)
		{
			// A "type" extra of 1 marks a return after a session timeout: the user is told and the
			// stored session is cleared. A missing extra reads as -1 and does nothing.
			int type  = extras.getInt("type", -1);
			if(type == 1){
				popUp("Your session has been timed out.");
				session.logout();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		buttonShowMycard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no saved card image URL, the button only explains how to enable it.
				// Otherwise MilesActivity opens at index 1, group 0, child 1, and this screen
				// stays open beneath it.
				if(GAMobileSettings.getInstance(LoginActivity.this).imagecardUrl == null){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
					alertDialogBuilder.setTitle("Information");
					alertDialogBuilder.setMessage("To keep using this button, just login for one-time only and select \"Show My Card\"");
					alertDialogBuilder.setPositiveButton("OK", null);
					alertDialogBuilder.create().show();
				}else{
					Intent intent = new Intent(getApplicationContext(), MilesActivity.class);

					Bundle extras = new Bundle();
					extras.putInt("index", 1);
					extras.putInt("groupPos", 0);
					extras.putInt("childPos", 1);

					intent.putExtras(extras);
					startActivity(intent);
				}

			}
		});

		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = textNumber.getText().toString().trim();
					String password = textPassword.getText().toString().trim();
					// The username is checked before the password, so with both empty only "Insert
					// username" is shown.
					if(username.length()>0){
						if(password.length()>0){
							login(username, password);
						}else{
							popUp("Insert password");
						}
					}else{
						popUp("Insert username");
					}
			}
		});

		buttonSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentLogin = new Intent(getApplicationContext(), ContentActivity.class);
				startActivity(intentLogin);
				finish();
			}
		});

		textRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent registerIntent = new Intent(getApplicationContext(),Register1Activity.class);
				startActivity(registerIntent);
			}
		});

		textForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent registerIntent = new Intent(getApplicationContext(),ForgotPassword.class);
				startActivity(registerIntent);
			}
		});
	}

	/**
	 * An empty message is replaced with a generic service-failure text. Posting to the UI thread
	 * lets this run from any thread.
	 */
	private void popUp(final String message){
		runOnUiThread(new Runnable() {
			public void run() {
				String msg = message;
				if("".equals(msg)){
					msg = "Sorry, You fail to login, service not available now. Please try again";
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(msg);
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.create().show();
			}
		});
	}

	private void login(final String username, final String password){
		// Offline devices get a message and no LoginManager is created. A new LoginManager is
		// built for each attempt, with this activity as its progress callback and listener.
		if(conn.isOnline()){
			LoginManager loginManager = new LoginManager(this);
			loginManager.setProgressBarCallback(this);
			loginManager.setLoginListener(new LoginManager.LoginListener() {
				@Override
				public void onLoginSuccess(boolean isNewUser) {
					// Success replaces this screen with ContentActivity whatever the value of
					// isNewUser.
					Intent intentLogin = new Intent(getApplicationContext(), ContentActivity.class);
					startActivity(intentLogin);
					finish();
				}
				
				@Override
				public void onLoginFailed(String message) {
					// Failure only restores the form through stopProgressBar.
					stopProgressBar();
				}
			});
			loginManager.login(username, password);
		}else{
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}

	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				textNumber.setEnabled(false);
				textPassword.setEnabled(false);
				buttonLogin.setVisibility(View.GONE);
				buttonSkip.setEnabled(false);
				textRegister.setEnabled(false);
				layoutLoading.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				textNumber.setEnabled(true);
				textPassword.setEnabled(true);
				buttonLogin.setVisibility(View.VISIBLE);
				buttonSkip.setEnabled(true);
				textRegister.setEnabled(true);
				layoutLoading.setVisibility(View.GONE);
			}
		});
	}
}
