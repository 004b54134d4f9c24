/*
 * Fetches a mileage statement PDF for the id in the launching intent, saves it under the Download
 * folder on external storage and hands it to an external PDF viewer. onCreate sets up the views
 * and helpers, then calls getPdf. getPdf fills a JSON request template from assets with the
 * session ticket number and the statement id, then queues a POST. The response callback either
 * redirects to login on a fault, or decodes the PDF and opens it. The activity also serves as the
 * queue's progress callback, toggling a loading overlay on the UI thread.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.io.File;
import java.io.FileOutputStream;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONObject;

/**
 * Implements ProgressBarCallback so the shared ConnectionQueue can show and hide layoutLoading
 * while the request runs.
 */
public class PDFViewActivity extends ActionBarActivity implements ProgressBarCallback{
	private Connection conn;
	private Session session;
	private RelativeLayout layoutLoading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_view);
		layoutLoading 			= (RelativeLayout) findViewById(R.id.layoutLoading);
		getSupportActionBar().setTitle("View Statement");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		conn 					= new Connection(getApplicationContext());
		session 				= new Session(getApplicationContext());
		// The launching intent must carry extras; a null from getExtras() throws here before any
		// request is made.
		getPdf(getIntent().getExtras().getString("mileageStatementId"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Up navigation just finishes the activity; the call still falls through to super.
	        case android.R.id.home:
	            finish();
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	private void getPdf(final String mileageStatementId) {
		// When offline, only a toast is shown and no request is built.
		if(conn.isOnline()){
			try {
				String content = Assets.readFromAssets(getApplicationContext(), "json/printMileageStatement.json");
				// Each getJSONObject throws if the template lacks that key; the outer catch only
				// logs it, so nothing is queued and no message is shown.
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				// The ticket number defaults to "" when the session has none, so the request is
				// still sent.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject accprintMileageStatement = soapenvBody.getJSONObject("acc:printMileageStatement");
				accprintMileageStatement.put("mileageStatementId", Payload.createJSON("$", mileageStatementId));
				soapenvBody.put("acc:printMileageStatement", accprintMileageStatement);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.example:8443/ffp-smile-default/1.0.0/AccountService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback(){
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A return code of -1 is treated as a network failure; toast() posts the
						// message to the UI thread.
						if(returnCode == -1){
							toast("Connection Problem");
						}else{
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								// Any response with a faultcode key sends the user to
								// LoginActivity with type 1 and CLEAR_TOP; this activity is not
								// finished.
								if(data.has("faultcode")){
									Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}else{
									// The PDF arrives base64-encoded at
									// printMileageStatementResponse.mileageStatement.pdfData; a
									// missing key or bad data throws into the catch below, which
									// logs it and shows a message.
									byte[] bytes = Base64.decode(data.getJSONObject("printMileageStatementResponse").getJSONObject("mileageStatement").getString("pdfData"), Base64.DEFAULT);
									// The file is named after the statement id, so id 123 becomes
									// Download/123.pdf, and a second fetch of the same id
									// overwrites it.
									File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Download" + File.separator + mileageStatementId + ".pdf");
									FileOutputStream fos = new FileOutputStream(file);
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
									// With no app able to view PDFs the file stays saved but
									// unopened, and the user is told so.
									try {
									    startActivity(pdfOpenintent);
									}catch (ActivityNotFoundException e) {
										toast("No application available to view PDF");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								toast("Failed to load statement");
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				// The progress callback is set on the singleton queue before the entity is added.
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}else{
			toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	/**
	 * Posts through runOnUiThread so the network callback can call it from any thread.
	 */
	public void toast(final String message){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void startProgressBar() {
		// Shows the loading overlay; the same UI-thread posting as toast().
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				layoutLoading.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void stopProgressBar() {
		// Hides the loading overlay, mirroring startProgressBar.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				layoutLoading.setVisibility(View.GONE);
			}
		});		
	}

}
