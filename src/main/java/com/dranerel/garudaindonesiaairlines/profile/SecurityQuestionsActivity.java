/*
 * Lets a member review and change their two security questions and answers. onCreate fills the
 * answers and saved question ids from cached profile entry 7, then posts a catalog request whose
 * reply fills the one question list behind both spinners and reselects the saved ids. The update
 * button checks the input, and updateProfile then posts a JSON-encoded SOAP envelope carrying the
 * session ticket number; a reply with status "00" rewrites the cache entry. Every request goes
 * through the shared ConnectionQueue, and this activity, as its ProgressBarCallback, locks the
 * form while one runs. A separate unread-count request feeds the message badge in the action bar
 * menu.
 */
package com.dranerel.garudaindonesiaairlines.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MessageActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.SecurityQuestionModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityQuestionsActivity extends ActionBarActivity implements ProgressBarCallback {
	/**
	 * Used only for its isOnline check; every request first checks it, and an offline device gets
	 * a message instead of a request.
	 */
	private Connection conn;
	
	//User Interface
	private Spinner s1,s2;
	private EditText etAnswer1,etAnswer2;
	private Button btnUpdate;
	private RelativeLayout layoutLoading;
	
	/**
	 * Supplies the "ticketNumber" value that becomes the WS-Security username in each SOAP
	 * request, with an empty string when it is absent.
	 */
	private Session session;
	/**
	 * Slot 7 holds the customer profile JSON; it is read on create and rewritten after a
	 * successful update.
	 */
	private Cache cache;
	
	//Data
	private List<SecurityQuestionModel> questionList;
	/**
	 * One adapter serves both spinners, so a position in either spinner is also an index into
	 * questionList.
	 */
	private ArrayAdapter<SecurityQuestionModel> questionAdapter;
	/**
	 * Saved question ids from the cache. They start empty so that the catalog callback can call
	 * equalsIgnoreCase without a null check when the cache read fails.
	 */
	private String id1 = "",id2 = "";
	
	//For menu
	private int unseenCount = 0 ;
	/**
	 * Stays null until onCreateOptionsMenu finds the badge view; before then updateHotCount only
	 * records the count.
	 */
	private TextView ui_hot = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this call comes
		// first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		
		super.onCreate(savedInstanceState);
		conn = new Connection(getApplicationContext());
		session = new Session(getApplicationContext());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
		getSupportActionBar().setTitle("Security Questions");
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
	        
	    setContentView(R.layout.activity_garudamiles_profile_sec_quest);
	    
	    //Initialize all the UI
	    btnUpdate = (Button) findViewById(R.id.btnUpdate);
	    layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
	    etAnswer1 = (EditText) findViewById(R.id.etAnswer1);
	    etAnswer2 = (EditText) findViewById(R.id.etAnswer2);
	    s1 = (Spinner) findViewById(R.id.spin_question);
	    s2 = (Spinner) findViewById(R.id.spin_question2);
	    
	    questionList = new ArrayList<SecurityQuestionModel>();
	    // The adapter wraps questionList itself. Clearing and refilling the list, then calling
	    // notifyDataSetChanged, refreshes both spinners.
	    questionAdapter = new ArrayAdapter<SecurityQuestionModel>(getApplicationContext(), R.layout.simple_spinner_item, questionList);
	    questionAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	    s1.setAdapter(questionAdapter);
	    s2.setAdapter(questionAdapter);
	    
	    cache = new Cache(getApplicationContext());

		// The keys are read in order, so a missing key stops the reads partway. For example, a
		// missing "securityQuestion" leaves both answers filled but both ids empty. Any failure is
		// only printed.
		try {
			String c = cache.getCache(Cache.PROFILE_CODE);
			JSONObject customerProfile = new JSONObject(c);
			etAnswer1.setText(customerProfile.getString("answerSecurityQuestion"));
			etAnswer2.setText(customerProfile.getString("answerSecurityQuestion2"));
			id1 = customerProfile.getString("securityQuestion");
			id2 = customerProfile.getString("securityQuestion2");
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		//Fetching the enrollment data
		getEnrollmentData() ;
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			// With an empty list, both spinners report the same invalid position. This branch then
			// fires as well, so questionList.get below is never reached.
			if( s1.getSelectedItemPosition() == s2.getSelectedItemPosition()){
				popUp("Security question could not be the same");
			}	
			else {
				String answer1 = etAnswer1.getText().toString().trim();
				String answer2 = etAnswer2.getText().toString().trim();
				// Answers are trimmed, so an answer made only of spaces counts as missing.
				if( answer1.length() == 0){
					popUp("Insert answer 1");
				}
				else if( answer2.length() == 0 ){
					popUp("Insert answer 2");
				}
				//Do update
				else {
					// Ids are looked up by spinner position, which works because the list and the
					// spinners share one order.
					updateProfile(
							questionList.get(s1.getSelectedItemPosition()).getId(),
							answer1,
							questionList.get(s2.getSelectedItemPosition()).getId(),
							answer2
							);
				}
			}
				
				
			}	
			
			
		});
	    
		// Queues the badge count request after the catalog request.
		unreadMessage() ;
		
	}
	
	//Fetching the enrollment data
	private void getEnrollmentData(){
		// When offline, only a toast is shown and the spinners stay empty.
		if (conn.isOnline()) {
			try {
				// The asset template holds a "#method" placeholder, which is replaced by the
				// operation name before posting.
				String content = Assets.readFromAssets(getApplicationContext(), "json/enrolmentService.json");
				content = content.replace("#method", "getEnrollmentCatalogData");
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/EnrollmentService", content);
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
		
				ce.setCallback(new ConnectionQueueCallback() {
		
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A return code of -1 is ignored, which leaves the list as it was.
						if (returnCode == -1) {
		
						} else {
		
							String res = new String(response);
							try {
		
								JSONObject data = new JSONObject(res);
								// A missing level throws JSONException before the clear below, so
								// an earlier list survives a malformed reply. A failure inside the
								// loop leaves the list partly filled and not yet announced to the
								// adapter.
								data = data.getJSONObject("getEnrollmentCatalogDataResponse");
								data = data.getJSONObject("enrollmentCatalogData");
								
								JSONArray listSecurityQuestion = data.getJSONArray("listSecurityQuestion");
								// The list is cleared before refilling so that a repeated reply
								// does not add duplicate questions.
								questionList.clear();
								
								for( int i = 0; i < listSecurityQuestion.length(); i++ ){
									data = listSecurityQuestion.getJSONObject(i);
									SecurityQuestionModel sqm = new SecurityQuestionModel();
									sqm.setId(data.getString("id"));
									sqm.setQuestionEN(data.getString("questionEN"));
									sqm.setQuestionID(data.getString("questionID"));
									questionList.add(sqm);
									
								}
								
								// The adapter and spinners are touched only through runOnUiThread,
								// because the callback is not assumed to run on the UI thread.
								runOnUiThread(new Runnable()
								{
								    @Override
								    public void run()
								    {
								    	questionAdapter.notifyDataSetChanged();
								    	
								    	// Matching ignores case. For example, if id1 is "3" and
								    	// the question at index 2 has id "3", s1 selects 2. If
								    	// nothing matches, the default position stays. If ids
								    	// repeat, the last match wins.
								    	for( int i = 0; i < questionList.size(); i++ ){
								    		if( id1.equalsIgnoreCase(questionList.get(i).getId())){
								    			s1.setSelection(i);
								    		}
								    		if( id2.equalsIgnoreCase(questionList.get(i).getId())){
								    			s2.setSelection(i);
								    		}
								    	}
								    }
								     
								});
		
							} catch (JSONException e) {
								e.printStackTrace();
							}
		
						}
					}
		
				});
		
				// Registering this activity as the queue's progress callback makes
				// startProgressBar and stopProgressBar lock and unlock the form around the
				// request.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	/**
	 * The parameters shadow the id1 and id2 fields. The callback captures these new values, and
	 * the fields are never updated.
	 */
	private void updateProfile(final String id1,final String answer1, final String id2,final String answer2){
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(), "json/updateProfileQuestion.json");
		
				// org.json getJSONObject returns the nested object itself, so the edits below
				// already change test. The later put calls store the same objects again.
				JSONObject test = new JSONObject(content);
				JSONObject soapenv_Envelope, soapenv_Header,
						wsse_Security, wsse_UsernameToken,
						mem_updateSecurityQuestion,customerProfile,soapenv_Body;
		
				soapenv_Envelope = test.getJSONObject("soapenv:Envelope");
				
				soapenv_Header = soapenv_Envelope.getJSONObject("soapenv:Header");
				
				wsse_Security = soapenv_Header.getJSONObject("wsse:Security");
		
				wsse_UsernameToken = wsse_Security.getJSONObject("wsse:UsernameToken");
				// The template's username node is replaced with a payload built from the session
				// ticket number.
				wsse_UsernameToken.put("wsse:Username", Payload.createJSON("$",session.getSessionString("ticketNumber", "")));
		
				
				wsse_Security.put("wsse:UsernameToken", wsse_UsernameToken);
				soapenv_Header.put("wsse:Security", wsse_Security);
				
				
				soapenv_Body = soapenv_Envelope.getJSONObject("soapenv:Body");
				mem_updateSecurityQuestion = soapenv_Body.getJSONObject("mem:updateSecurityQuestion");
				customerProfile = mem_updateSecurityQuestion.getJSONObject("customerProfile");
				
				// The new ids and answers are written into the customerProfile node of the
				// template.
				customerProfile.put("securityQuestion",Payload.createJSON("$",id1));
				customerProfile.put("answerSecurityQuestion",Payload.createJSON("$",answer1));
				customerProfile.put("securityQuestion2",Payload.createJSON("$",id2));
				customerProfile.put("answerSecurityQuestion2",Payload.createJSON("$",answer2));
				
				mem_updateSecurityQuestion.put("customerProfile", customerProfile);
				
				soapenv_Body.put("mem:updateSecurityQuestion", mem_updateSecurityQuestion);
				
				soapenv_Envelope.put("soapenv:Body", soapenv_Body);
				soapenv_Envelope.put("soapenv:Header", soapenv_Header);
		
				test.put("soapenv:Envelope", soapenv_Envelope);
		
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/MemberService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
		
				ce.setCallback(new ConnectionQueueCallback() {
		
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A failed connection shows a dialog here, unlike the catalog and count
						// requests, which fail silently.
						if (returnCode == -1) {
							popUp("Connection Problem");
						} else {
							boolean updated = false;
		
							try {
								
								String res = new String(response);
								JSONObject data = new JSONObject(res);
								
								// Any reply with a top-level "faultcode" opens LoginActivity with
								// the extra type=1. CLEAR_TOP removes any activities above an
								// existing LoginActivity in the task.
								if( data.has("faultcode")){
									Intent intent = new Intent(getApplicationContext(),
											LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type",1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									
								}
								else if( data.getJSONObject("updateSecurityQuestionResponse").getJSONObject("updateResult").getString("status").equalsIgnoreCase("00")){
									popUp("Profile Updated");
									updated = true;
									
									// The success dialog is shown before this cache read. If entry
									// 7 is missing or invalid, the user still sees success but the
									// cache is not rewritten.
									String c = cache.getCache(Cache.PROFILE_CODE);
									JSONObject customerProfile = new JSONObject(c);
									
									customerProfile.put("answerSecurityQuestion", answer1);
									customerProfile.put("answerSecurityQuestion2", answer2);
									customerProfile.put("securityQuestion", id1);
									customerProfile.put("securityQuestion2", id2);
									
									cache.writeCache(Cache.PROFILE_CODE, customerProfile.toString());
								}
								else {
									popUp("Fail to update your profile");
								}
								
								
							} catch (Exception e) {
								e.printStackTrace();
								if (!updated) {
									popUp("Fail to update your profile");
								}
							}
		
						}
					}
		
				});
		
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);
		
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Offline, this path shows a dialog, while getEnrollmentData shows a toast.
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	/**
	 * Posts to the UI thread, so network callbacks can call it. The builder uses the activity, not
	 * the application context, because a dialog needs an activity window. The null listener on OK
	 * just dismisses the dialog.
	 */
	private void popUp(final String message) {
	       this.runOnUiThread(new Runnable() {
	           public void run() {
	        	   AlertDialog.Builder 	alertDialogBuilder = new AlertDialog.Builder(SecurityQuestionsActivity.this);
					alertDialogBuilder.setTitle("Information");   
					alertDialogBuilder.setMessage(message);
					alertDialogBuilder.setPositiveButton("OK", null);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
	           }
	       });
	}
	
	/**
	 * Also posts to the UI thread, so callbacks can call it as well.
	 */
	private void toast(final String message) {
	       this.runOnUiThread(new Runnable() {
	           public void run() {
	        	   Toast.makeText( getApplicationContext(), message,
		                   Toast.LENGTH_SHORT).show();
	           }
	       });
	}
	
	/**
	 * Finds the badge TextView inside the action view of msg_menu and applies the stored
	 * unseenCount. If the action view is missing, the exception is printed and the menu is still
	 * returned.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.home_menu, menu);


        try{
	        	
	        	View menu_hotlist = MenuItemCompat.getActionView(menu.findItem(R.id.msg_menu));  
	        	ui_hot = (TextView)  menu_hotlist.findViewById(R.id.hotlist_hot);  
	        	
		 
	        	updateHotCount(unseenCount);
		 
	        	// The constructor attaches the listener to the view, so the instance does not need
	        	// to be kept.
	        	new MyMenuItemStuffListener(menu_hotlist, "Show message") {  
	        		@Override  
	        		public void onClick(View v) { 
	        			
	        			Intent intent = new Intent(getApplicationContext(),
								MessageActivity.class);
						startActivity(intent);
	        			
	        		}
		 
	        	};     
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        
        
      return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * The count is stored first, so a menu built later picks it up. Zero hides the badge, and
     * values above 99 are capped: 150 shows "99+", 7 shows "7".
     */
    public void updateHotCount(final int new_hot_number) {  
    	unseenCount = new_hot_number;
    	
        if (ui_hot == null) return;  
        
        runOnUiThread(new Runnable(){
			public void run() {
	        	 if (new_hot_number == 0)
	        		 ui_hot.setVisibility(View.GONE);  
		         else {  
		        	 
		        	 ui_hot.setVisibility(View.VISIBLE);  
		        	 
		        	 if( new_hot_number > 99)
		        		 ui_hot.setText("99+");
		        	 else
		        		 ui_hot.setText(Integer.toString(new_hot_number));
		         }  
			}
        	
        	
        });
   }  
	
	/**
	 * Does not set the progress callback itself, and when offline it does nothing at all.
	 */
	private void unreadMessage() {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(), "json/countUnseenMessage.json");
		
				JSONObject test = new JSONObject(content);
				JSONObject soapenv_Envelope, soapenv_Header,
						wsse_Security, wsse_UsernameToken;
		
				soapenv_Envelope = test.getJSONObject("soapenv:Envelope");
				soapenv_Header = soapenv_Envelope.getJSONObject("soapenv:Header");
				wsse_Security = soapenv_Header.getJSONObject("wsse:Security");
		
				wsse_UsernameToken = wsse_Security.getJSONObject("wsse:UsernameToken");
				wsse_UsernameToken.put("wsse:Username", Payload.createJSON("$",session.getSessionString("ticketNumber", "")));
		
				
				wsse_Security.put("wsse:UsernameToken", wsse_UsernameToken);
				soapenv_Header.put("wsse:Security", wsse_Security);
		
				soapenv_Envelope.put("soapenv:Header", soapenv_Header);
				
				
				test.put("soapenv:Envelope", soapenv_Envelope);
		
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/MessagingService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
		
				ce.setCallback(new ConnectionQueueCallback() {
		
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode == -1) {
		
						} else {
		
							String res = new String(response);
							try {
		
								JSONObject data = new JSONObject(res);
								if( data.has("faultcode")){
		
								}
								else {
									data = data.getJSONObject("countUnseenMessageResponse");
									
									// A non-numeric count throws and is caught. On success,
									// rebuilding the menu runs onCreateOptionsMenu, which pushes
									// unseenCount into the badge.
									unseenCount = Integer.parseInt(data.getString("unseenCount"));
									
									runOnUiThread(new Runnable(){
										// invalidateOptionsMenu on Activity needs API 11, so the
										// lint check is suppressed here.
										@SuppressLint("NewApi")
										public void run() {
											
											invalidateOptionsMenu();
										
										}
										
									});
									
								}
		
							} catch (Exception e) {
								e.printStackTrace();
							}
		
						}
					}
		
				});
		
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both cases finish this activity; opening messages replaces this screen rather than stacking
	 * on top of it. Each case then falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	    	break;
	    case R.id.msg_menu:
	    	Intent intentMsg = new Intent(getApplicationContext(),MessageActivity.class);
			startActivity(intentMsg);
			finish();
	    	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each click calls the subclass's onClick. A long click shows the hint as a toast placed near
	 * the view.
	 */
	abstract static class MyMenuItemStuffListener implements View.OnClickListener, View.OnLongClickListener {  

		private String hint;
		private View view;

		        MyMenuItemStuffListener(View view, String hint) {  
		      this.view = view;
		      this.hint = hint;
		      view.setOnClickListener(this);
		      view.setOnLongClickListener(this);
		        }

		        @Override abstract public void onClick(View v);

		        @Override public boolean onLongClick(View v) {  
		      final int[] screenPos = new int[2];
		      final Rect displayFrame = new Rect();
		      view.getLocationOnScreen(screenPos);
		      view.getWindowVisibleDisplayFrame(displayFrame);

		      final Context context = view.getContext();
		      final int width = view.getWidth();
		      final int height = view.getHeight();
		      // The view's vertical center on screen decides whether the toast goes near the top
		      // or at the bottom.
		      final int midy = screenPos[1] + height / 2;
		      final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		      Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);

		      // The right-gravity x offset puts the toast's right edge at the view's center. For
		      // example, with a screen 1080 wide and a view at x 900 that is 100 wide, the offset
		      // is 1080 - 900 - 50 = 130, so the edge sits at x 950.
		      if( midy < displayFrame.height() ) { 
		        // Show along the top; follow action buttons
		        cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT, 
		          screenWidth - screenPos[0] - width / 2, height);  
		      }  
		      else {  
		        // Show along the bottom center
		        cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);  
		      }  
		      cheatSheet.show();  
		      return true;  
		        }
	}

	/**
	 * Hides the button and disables every input while a queued request runs, so no second update
	 * can start.
	 */
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {
		       btnUpdate.setVisibility(View.GONE);
			   layoutLoading.setVisibility(View.VISIBLE);
			   
			   s1.setEnabled(false);
			   s2.setEnabled(false);
			   etAnswer1.setEnabled(false);
			   etAnswer2.setEnabled(false);
		    } 
		});
		
	}

	/**
	 * Restores exactly what startProgressBar changed.
	 */
	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	btnUpdate.setVisibility(View.VISIBLE);
			    layoutLoading.setVisibility(View.GONE);
			    
			    s1.setEnabled(true);
				s2.setEnabled(true);
				etAnswer1.setEnabled(true);
				etAnswer2.setEnabled(true);
		    }
		});
		
	}
	
	/**
	 * Reports a screen view to Google Analytics on every start, using the screen name from a
	 * string resource.
	 */
	@Override
	public void onStart() {
		super.onStart();
		final String screenName = getResources().getString(
				R.string.profile_security_question);
		final EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set(Fields.SCREEN_NAME, screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
