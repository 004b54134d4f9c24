/*
 * Lets the user pick a subject and send a message. Subjects come from cache slot 8 when present,
 * otherwise from a POST built from an asset template, whose result is written to that slot. In
 * both cases index 0 holds a "Subject" placeholder, so spinner position 0 means nothing is chosen.
 * The send menu item validates the input, then createMessage fills another template with the
 * session ticket number, the subject and the text, and queues it. A "faultcode" reply sends the
 * user to LoginActivity, and a "createMessageResponse" reply finishes the screen. pd is shared by
 * startProgressBar and stopProgressBar.
 */
package com.dranerel.garudaindonesiaairlines;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComposeMessageActivity extends ActionBarActivity{
	private Cache cache;
	private Connection conn;
	private Session session;
	
	private Spinner sSubject;
	private ArrayAdapter<String> adapterT;
	private String[] subjects;
	private EditText etMessage;
	
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compose_message);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Compose Message");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		conn = new Connection(getApplicationContext());
		cache = new Cache(getApplicationContext());
		session = new Session(getApplicationContext());
		
		sSubject = (Spinner) findViewById(R.id.sSubject);
		// Placeholder-only list, so the spinner is usable before subjects arrive.
		subjects = new String[1];
		subjects[0] = "Subject";
		adapterT = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, subjects);
		adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sSubject.setAdapter(adapterT);
		
		etMessage = (EditText) findViewById(R.id.etMessage);
	
		// Create the progress dialog once and keep it hidden until a message is sent
		pd = ProgressDialog.show(this, "", "Sending...", true);
		pd.dismiss();
		
		// A cache hit skips the network; readFromCache itself falls back to the network if the
		// cached text fails to parse.
		if(cache.isCacheExists(Cache.MESSAGE_SUBJECT_CODE)) readFromCache();
		else getPostBoxSubject();
	}
	
	/**
	 * Builds an array one longer than the cached list, for example three cached entries give four
	 * items with the placeholder first.
	 */
	private void readFromCache(){
		try{
			String content = cache.getCache(Cache.MESSAGE_SUBJECT_CODE);
			JSONArray listPostboxSubject = new JSONArray(content);
			subjects = new String[listPostboxSubject.length() + 1];
			subjects[0] = "Subject";
			
			for(int i=0; i<listPostboxSubject.length(); i++){
				JSONObject obj = listPostboxSubject.getJSONObject(i);
				subjects[i+1] = obj.getString("name");
			}
			
			// A new adapter replaces the old one because the array length changes.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapterT = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, subjects);
					adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					sSubject.setAdapter(adapterT);					
				}
			});
		}catch(Exception e){ getPostBoxSubject(); }
	}
	
	/**
	 * When offline, only a toast is shown and the spinner keeps just the placeholder.
	 */
	private void getPostBoxSubject(){
		if(conn.isOnline()){
			try{
				String content = Assets.readFromAssets(getApplicationContext(), "json/postBoxSubject.json");
				
        		ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.example:8443/ffp-smile-default/1.0.0/CatalogService", content);
				ce.setHeaders(CommonCons.getJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A return code of -1 is skipped silently, leaving the placeholder list.
						if(returnCode != -1){
							String res = new String(response);
							
							try{								
								JSONObject data = new JSONObject(res);
								JSONArray listPostboxSubject = data.getJSONObject("listPostboxSubjectResponse").getJSONArray("listPostboxSubject");
								// Only the inner array is cached, which is the form readFromCache
								// parses.
								cache.writeCache(Cache.MESSAGE_SUBJECT_CODE, listPostboxSubject.toString());
								
								subjects = new String[listPostboxSubject.length() + 1];
								subjects[0] = "Subject";
								
								for(int i=0; i<listPostboxSubject.length(); i++){
									JSONObject obj = listPostboxSubject.getJSONObject(i);
									subjects[i+1] = obj.getString("name");
								}
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adapterT = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, subjects);
										adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
										sSubject.setAdapter(adapterT);					
									}
								});
							}catch(Exception e){ e.printStackTrace(); popUp("Subjects could not be loaded. Please try again"); }
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
        		// The queue is a shared singleton; its progress callback is cleared before this
        		// request is added, so any callback set by another screen is no longer attached.
        		cq.setProgressBarCallback(null);
				cq.addConnection(ce);
			}catch(Exception e){ e.printStackTrace(); }
		}else toast("This device is not connect to the internet. Please check your internet connectivity");
	}
	
	
	/**
	 * Progress starts before any work, and every exit path (offline, exception, response) calls
	 * stopProgressBar.
	 */
	private void createMessage(String subject, String message){
		if(conn.isOnline()){
			try{
				startProgressBar();
				
				String content = Assets.readFromAssets(getApplicationContext(), "json/createMessage.json");
				// The template is walked down to UsernameToken and createMessage, and the changed
				// objects are put back level by level.
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				// The username is the session "ticketNumber", defaulting to an empty string when
				// none is stored.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject mescreateMessage = soapenvBody.getJSONObject("mes:createMessage");
				mescreateMessage.put("postboxSubject", Payload.createJSON("$", subject));
				mescreateMessage.put("message", Payload.createJSON("$", message));
				soapenvBody.put("mes:createMessage", mescreateMessage);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
        		ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.example:8443/ffp-smile-default/1.0.0/MessagingService", test.toString());
				ce.setHeaders(CommonCons.getJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// Stopped before the response is inspected, so the progress dialog closes
						// on every outcome.
						stopProgressBar();
						
						if(returnCode == -1) popUp("Connection Problem");
						else{
							String res = new String(response);
							
							try{								
								JSONObject data = new JSONObject(res);
								// A fault reply opens LoginActivity with "type" 1 and CLEAR_TOP;
								// this screen is not finished here.
								if(data.has("faultcode")){
									Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
								else if(data.has("createMessageResponse")){
									toast("Your message has been sent");
									finish();
								}else popUp("Please try again");
							}catch(Exception e){ 
								// A reply that does not parse as JSON stops progress and
								// asks the user to try again.
								stopProgressBar();
								popUp("Please try again");
								e.printStackTrace(); 
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
			}catch(Exception e){
				e.printStackTrace();
				stopProgressBar();
			}
		}else{
			// The offline path also calls stopProgressBar, even though progress was never started.
			stopProgressBar();
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	/**
	 * Runs on the UI thread so queue callbacks can call it; the OK button only closes the dialog.
	 */
	private void popUp(final String message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ComposeMessageActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK", null);
				alertDialogBuilder.create().show();
			}
		});
	}
	
	/**
	 * Uses LENGTH_LONG, so the sent notice stays visible after finish() closes the screen.
	 */
	private void toast(final String message){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that supplies the R.id.req send item.
		getMenuInflater().inflate(R.menu.req_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home: finish(); break;
			
			case R.id.req:
				// Position 0 is the "Subject" placeholder, so it counts as no choice.
				if(sSubject.getSelectedItemPosition() != 0){
					String subject = sSubject.getSelectedItem().toString();
					String message = etMessage.getText().toString().trim();
					
					// A subject name from the server can still be empty, hence this second check.
					if(subject.length() > 0){
						if(message.length() > 0) createMessage(subject, message);
						else popUp("Please write your message first");
					}else popUp("Subject can't be empty. Fill it up");
				}
				else popUp("Select subject please");
				break;
				
			default: break;
		}
		
		// Every item, including home and send, is also passed to super.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Both inputs are disabled while the reused pd from onCreate is shown; stopProgressBar
	 * reverses all three steps.
	 */
	public void startProgressBar(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				etMessage.setEnabled(false);
				sSubject.setEnabled(false);
				pd.show();
			}
		});
	}
	
	public void stopProgressBar(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				etMessage.setEnabled(true);
				sSubject.setEnabled(true);
				pd.dismiss();
			}
		});
	}
}
