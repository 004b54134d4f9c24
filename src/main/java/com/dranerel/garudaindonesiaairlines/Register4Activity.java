/*
 * Last registration step: Register3Activity opens it in a fresh task once the enrolment succeeded,
 * passing the new member's card number as the "cardNumber" extra. It shows that number; the button
 * (and Back) lead on to the login screen, since the sign-up screens are gone from the task.
 */
package com.dranerel.garudaindonesiaairlines;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import me.architania.archlib.view.TypefaceTextView;

public class Register4Activity extends ActionBarActivity {
	
	private TypefaceTextView textCardNumber;
	private Button btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_4);
		getSupportActionBar().setTitle("Registration Complete");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		textCardNumber = (TypefaceTextView) findViewById(R.id.textCardNumber);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			textCardNumber.setText(extras.getString("cardNumber"));
		}
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toLogin();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		toLogin();
	}
	
	private void toLogin() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
