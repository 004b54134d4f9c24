/*
 * Shows one message from intent extras, with the subject as the title and the body as text, and
 * queues a viewMessage request for its postbox id. The request header carries the ticket number
 * that the login flow stored in Session. Progress-bar callbacks switch the indeterminate indicator
 * on the UI thread.
 */
package com.dranerel.garudaindonesiaairlines;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONObject;

public class MessageDetailActivity extends ActionBarActivity implements ProgressBarCallback {
	private Connection conn;
	private Session session;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_message_detail);
	
		conn = new Connection(getApplicationContext());
		
		session = new Session(getApplicationContext());
		
		TypefaceTextView textMessage = (TypefaceTextView) findViewById(R.id.textMessage);
		
		Bundle extras = getIntent().getExtras();
		
		// Missing extras close the screen; finish does not return, so the else branch is what
		// keeps the rest from running.
		if (extras == null) {
			finish();
		} else {
			textMessage.setText(extras.getString("message"));
			getSupportActionBar().setTitle(extras.getString("subject"));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setDisplayShowHomeEnabled(true);
	        getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
	       
	        // The postbox id comes from the same extras as the displayed subject and text.
	        viewMessage(extras.getString("postboxId"));
		}
	}
	
	/**
	 * Fills the viewMessage template with the stored ticket number in the header and the postbox
	 * id in the body, then queues it. When offline nothing is sent and nothing is shown.
	 */
	private void viewMessage(String postBoxId) {
		if (conn.isOnline()) {
			try {
	            String content = Assets.readFromAssets(getApplicationContext(), "json/viewMessage.json");
	            JSONObject test = new JSONObject(content);
	            JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
	            //header
	            JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
	            JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
	            JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
	            // Falls back to an empty ticket number when no login has stored one.
	            wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
	            wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
	            soapenvHeader.put("wsse:Security", wsseSecurity);
	            soapenvEnvelope.put("soapenv:Header", soapenvHeader);
	            //body
	            JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
	            JSONObject mesviewMessage = soapenvBody.getJSONObject("mes:viewMessage");
	            // The postbox id uses the same "$" text-value wrapper as the header username.
	            mesviewMessage.put("postboxId", Payload.createJSON("$", postBoxId));
	            soapenvBody.put("mes:viewMessage", mesviewMessage);
	            soapenvEnvelope.put("soapenv:Body", soapenvBody);
	            test.put("soapenv:Envelope", soapenvEnvelope);
	           
	            me.architania.archlib.connection.ConnectionEntity ce = new ConnectionEntity(Connection.POST, 
	                    		   "https://backend.example:8443/ffp-smile-default/1.0.0/MessagingService", 
	                    		   test.toString());
	            ce.setHeaders(CommonCons.getBadgerJSONHeader());
	            ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
					}
	            });
	             
	            ConnectionQueue cq = ConnectionQueue.getInstance();
	            cq.addConnection(ce);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action-bar up button just closes this screen.
			finish();
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MessageDetailActivity.this.setProgressBarIndeterminateVisibility(true);
			}
		});
	}
	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MessageDetailActivity.this.setProgressBarIndeterminateVisibility(false);
			}
		});
		
	}
}
