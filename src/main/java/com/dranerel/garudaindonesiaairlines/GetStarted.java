/*
 * Entry screen for users without a session. It turns off proxy authentication in RequestManager
 * and logging in Logger, then offers a login button that opens LoginActivity and a skip button
 * that opens ContentActivity, and finishes itself either way.
 */
package com.dranerel.garudaindonesiaairlines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.RequestManager;

public class GetStarted extends Activity {
	private Button buttonLogin;
	private Button buttonSkip;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before content is set, so this call precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_started);
		
		RequestManager.ACTIVATED_PROXY_AUTH = false;
        Logger.enable = false;
		
		buttonLogin = (Button)findViewById(R.id.buttonLogin);
		buttonSkip = (Button)findViewById(R.id.buttonSkip);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Listeners are set again on every resume, and each call replaces the one set before.
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intentLogin);
				finish();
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
	}
}
