/*
 * Splash screen. On creation it writes a "CPWR_DiagMode" preference, turns off proxy
 * authentication in RequestManager, and loads the session and GAMobileSettings. After one second
 * it opens ContentActivity if the session reports a login, or GetStarted if not. It then finishes,
 * so back does not return here.
 */
package com.dranerel.garudaindonesiaairlines;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;

import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.ElnetecUEM;

import java.util.Properties;

import id.co.asyst.mobile.android.manager.RequestManager;

public class MainActivity extends Activity
{
	private Session session;
	private final Handler handler = new Handler();

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Written on every launch; apply saves in the background without blocking the UI thread.
		editor.putString("CPWR_DiagMode", "1");
		editor.apply();

		// Starts the monitoring agent with the id and collector URL of its settings file (the
		// collector.url system property, when set, names another collector) and its activity capture.
		new LcContext(getApplicationContext(), true);
		Properties uem = LcContext.getRuntimeProperties(this);
		ElnetecUEM.startup(getApplicationContext(), uem.getProperty("cpwrUEM_startup.sApplId"), System.getProperty("collector.url", uem.getProperty("cpwrUEM_startup.sAgentPath")), true);

		RequestManager.ACTIVATED_PROXY_AUTH = false;
		session = new Session(getApplicationContext());
		// The result is not kept, so the call is made only for whatever setup getInstance
		// performs.
		GAMobileSettings.getInstance(this);

		// The Handler is created on the UI thread, so the delayed runnable runs there after 1000
		// ms.
		handler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						if(session.is_login()){
							startActivity(new Intent(getApplicationContext(), ContentActivity.class));
						}
						else{
							startActivity(new Intent(getApplicationContext(), GetStarted.class));
						}
						finish();
					}
				}, 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		GAMobileSettings.getInstance(this);
	}
}
