/*
 * Shows the message inbox inside a navigation drawer whose contents depend on whether the user is
 * logged in. onCreate sets up the drawer toggle, the action bar and the inbox fragment, then fills
 * the drawer panel with either a login form or the signed-in menu. The login form posts a JSON
 * login request through the shared ConnectionQueue. A success status stores the login flag, ticket
 * number and user id in Session, then rebuilds the panel as the signed-in menu. Building that menu
 * queues a profile request keyed by the stored ticket number; its reply fills the name and
 * member-number labels and caches them in Session.
 */
package com.dranerel.garudaindonesiaairlines;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dranerel.garudaindonesiaairlines.adapter.ExpandableListViewAdapter;
import com.dranerel.garudaindonesiaairlines.adapter.NavigationListViewAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.fragment.InboxFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.MemberPromoActivity;
import com.dranerel.garudaindonesiaairlines.manager.LogoutManager;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.collection.Lists;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends ActionBarActivity
{
	/**
	 * Drawer panel whose single child is swapped between the login form and the signed-in menu;
	 * both builders clear it before adding their view.
	 */
	private LinearLayout 			layoutNavigation;
	private DrawerLayout 			drawerLayout;
	private ActionBarDrawerToggle 	drawerToggle;
	/**
	 * Shared with the login callback, which writes is_login, ticketNumber and userId, and with the
	 * menu and profile code, which read them back.
	 */
	private Session 				session;
	/**
	 * Used only for the online check before a login request is built.
	 */
	private Connection 				conn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new  Session(getApplicationContext());
		conn = new Connection(getApplicationContext());
		
		setContentView(R.layout.activity_structure_layout);
		
		drawerLayout 	 = (DrawerLayout) findViewById(R.id.drawer_layout);
        layoutNavigation = (LinearLayout) findViewById(R.id.layoutNavigation);
     
        // Ties the drawer to the action bar home button; both overrides invalidate the options
        // menu so it is rebuilt each time the drawer opens or closes.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close){
 
            @SuppressLint("NewApi")
			public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }
 
            @SuppressLint("NewApi")
			public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        
        // Without this registration the toggle never receives drawer events, and its icon state
        // would not follow the drawer.
        drawerLayout.setDrawerListener(drawerToggle);
        
        getSupportActionBar().setTitle("Message");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
        
        // The inbox fragment replaces whatever is in content_frame each time onCreate runs.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_frame, new InboxFragment());
    	transaction.commit();
    	
        // The drawer content is chosen once here; after a successful login the callback switches
        // it to the signed-in menu.
        if (session.is_login()) {
			addListViewToSideMenu();
		} else {
			addLoginViewToSideMenu();
		}
	}
	
	/**
	 * Builds the profile request from an asset template, putting the ticket number in the security
	 * header. It queues the request and returns at once; the labels are filled later by the
	 * callback, and only if the reply parses.
	 */
	private void getProfile(String ticketNumber, 
							final TypefaceTextView txtName, 
							final TypefaceTextView txtGarudaMilesNumber){
		 try {
	            String content = Assets.readFromAssets(getApplicationContext(), "json/viewMemberProfile.json");
	            JSONObject test = new JSONObject(content);
	            
	            JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
	            JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
	            JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
	            JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
	            
	            // The ticket number is wrapped by Payload.createJSON under the "$" key, the same
	            // text-value shape the login body uses.
	            wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", ticketNumber));
	            
	            // Each level is put back into its parent, on the way up to the root, before the
	            // tree is serialized.
	            wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
	            
	            soapenvHeader.put("wsse:Security", wsseSecurity);
	            
	            soapenvEnvelope.put("soapenv:Header", soapenvHeader);
	            
	            test.put("soapenv:Envelope", soapenvEnvelope);
	           
	            me.architania.archlib.connection.ConnectionEntity ce = new ConnectionEntity(Connection.POST, 
	                    		   "https://backend.example:8443/ffp-smile-default/1.0.0/MemberService", 
	                    		   test.toString());
	            // Every request in both activities sends the same header set from CommonCons.
	            ce.setHeaders(CommonCons.getBadgerJSONHeader());
	            ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A return code of -1 is treated as failure and reported with a toast;
						// the labels keep whatever text they already had.
						if(returnCode != -1){
							String res = new String(response);
							try {
								JSONObject s = new JSONObject (res);
								JSONObject viewMemberProfileResponseje = 
										s.getJSONObject("viewMemberProfileResponse");
								JSONObject customerProfile = 
										viewMemberProfileResponseje.getJSONObject("customerProfile");
								
								JSONObject customerInfo = customerProfile.getJSONObject("customerInfo");
								
								final String cardNumber 	= customerInfo.getString("cardNumber");
								final String fullName 		= customerInfo.getString("fullName");
								
								// The cached name, card number and email outlive this activity and
								// can be read by other screens through Session.
								session.createSessionString("nama", fullName);
								session.createSessionString("garudaMilesNumber", cardNumber);
								session.createSessionString("email", customerProfile.getString("email"));
								
								// The callback is not assumed to run on the UI thread, so view
								// updates are posted there.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										txtName.setText(fullName);
										// Replaces the userId-based text set when the menu was
										// built with the card number from the reply.
										txtGarudaMilesNumber.setText("GarudaMiles Number: " 
												+ cardNumber);
										
									}
								});
								
								
							} catch (Exception e) 
							{
								e.printStackTrace();
							}
						}else{
							toast("Unable to load your profile. Please try again");
						}
					}
	            });
	             
	            // The queue is a singleton shared by every request here; the request is sent
	            // asynchronously.
	            ConnectionQueue cq = ConnectionQueue.getInstance();
	            cq.addConnection(ce);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	 }
	
	/**
	 * Builds the signed-in drawer: the home and profile buttons, the navigation list and the two
	 * profile labels, then starts the profile fetch.
	 */
	private void addListViewToSideMenu() {
		layoutNavigation.removeAllViews();
		List<String> titles = new ArrayList<String>();
		List<String> miles = new ArrayList<String>();
		List<String> flights = new ArrayList<String>();
		Map<String,List<String>> data = new HashMap<String, List<String>>();
		String[]titleArr = getResources().getStringArray(R.array.side_titles);
		String[]milesArr = getResources().getStringArray(R.array.miles_item);
		String[]flightsArr = getResources().getStringArray(R.array.my_flights_item);
		
		Lists.addAllString(titles, titleArr);
		Lists.addAllString(miles, milesArr);
		Lists.addAllString(flights, flightsArr);
		
		// Assumes side_titles has at least two entries; fewer would throw
		// IndexOutOfBoundsException here.
		data.put(titles.get(0), miles);
		data.put(titles.get(1), flights);
	
		new ExpandableListViewAdapter(
				getApplicationContext(),titles,data);

		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout_side_menu, null, false);
		
		TypefaceTextView txtName = (TypefaceTextView)view.findViewById(R.id.txtName);
		TypefaceTextView txtgmNumb = (TypefaceTextView)view.findViewById(R.id.txtgmNumb);
		// Shows the stored userId until the profile reply replaces it.
		txtgmNumb.setText("GarudaMiles Number: " + session.getSessionString("userId"));
		
		LinearLayout home = (LinearLayout)view.findViewById(R.id.btnHome);
		home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideNavDrawer();
				// Result code 100 goes to whichever activity started this one, before this
				// activity closes.
				setResult(100);
				finish();
			}
		});
		
		LinearLayout profile = (LinearLayout)view.findViewById(R.id.profile);
		profile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideNavDrawer();
				Intent intent = new Intent(getApplicationContext(), MilesActivity.class);
				Bundle b = new Bundle();
				b.putInt("groupPos", 0);
				// The profile entry opens MilesActivity with groupPos 0 and both index and
				// childPos 14; 14 is not a case in the list switch below.
				b.putInt("index", 14);
				b.putInt("childPos", 14);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		
		ListView expLv = (ListView)view.findViewById(R.id.elv_side_menu);
		expLv.setAdapter(new NavigationListViewAdapter(getApplicationContext()));
		
		expLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The routing key is the item's own index from the adapter, not the row position,
				// so reordering rows does not change where they lead.
				int index = ((NavigationListViewAdapter)parent.getAdapter()).getItem(position).getIndex();
				Intent intent = new Intent(getApplicationContext(), MilesActivity.class);
				Bundle bundle = new Bundle();
				
				bundle.putInt("index", index);
				
				// Most cases pass childPos equal to index and finish; for example index 5 sends
				// extras index=5, childPos=5. Case 7 opens MemberPromoActivity with no extras.
				// Case 8 does not finish, so this activity stays beneath. An index with no case,
				// such as 11, does nothing.
				switch (index) {
				case 1:
					bundle.putInt("childPos", 1);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
				case 2:
					bundle.putInt("childPos", 2);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
				case 3:
					bundle.putInt("childPos", 3);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
				case 4:
					bundle.putInt("childPos", 4);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
				case 5:
					bundle.putInt("childPos", 5);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
				case 6:
					bundle.putInt("childPos", 6);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
				case 7:
					intent = new Intent(getApplicationContext(), MemberPromoActivity.class);
					startActivity(intent);
					finish();
					break;
				case 8:
					bundle.putInt("childPos", 8);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case 9:
					bundle.putInt("childPos", 9);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
				case 10:
					bundle.putInt("childPos", 10);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
				case 12:
					bundle.putInt("childPos", 12);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
					
				case 13:
					bundle.putInt("childPos", 13);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					break;
				// Logout clears the session, opens LoginActivity with CLEAR_TOP and NEW_TASK so it
				// comes to the top of a task, then runs LogoutManager's logout.
				case 100:
					bundle.putInt("childPos", 100);
					Logger.log("EXIT 22");
					Session session = new Session(getApplicationContext());
					session.logout();
					
					Intent iintent = new Intent(getApplicationContext(), LoginActivity.class);
	                iintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(iintent);
					
	                LogoutManager logoutMan = new LogoutManager(getApplicationContext());
	                logoutMan.logout();
	                
					break;
				}
				
			}
		});
		
		// The view is attached before the profile fetch, so the labels it fills are already on
		// screen.
		layoutNavigation.addView(view);
		
		// If no ticket number is stored, an empty string is sent as the username.
		getProfile(session.getSessionString("ticketNumber", ""), txtName, txtgmNumb);
	}
	
	public void showNavDrawer (){
        drawerLayout.openDrawer(layoutNavigation);
    }

    public void hideNavDrawer(){
        drawerLayout.closeDrawer(layoutNavigation);
    }
    
    /**
     * Builds the login form in the drawer; a successful login replaces it through the callback in
     * login.
     */
    private void addLoginViewToSideMenu() {
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_side_login, null, false);
        final EditText textNumber = (EditText) view.findViewById(R.id.textUsername);
        final EditText textPassword = (EditText) view.findViewById(R.id.textPassword);
        Button buttonLogin = (Button) view.findViewById(R.id.buttonLogin);
        TypefaceTextView textRegister = (TypefaceTextView) view.findViewById(R.id.textRegister);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = textNumber.getText().toString().trim();
                String password = textPassword.getText().toString().trim();

                // The username is checked first, so when both fields are empty only the username
                // prompt is shown.
                if (username.length() > 0) {
                    if (password.length() > 0) {
                        login(username, password);
                    } else {
                        toast("Masukkan password");
                    }
                } else {
                    toast("Masukkan username");
                }

            }
        });

        textRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        Register1Activity.class);
                startActivity(intent);
            }
        });

        // The panel is cleared first so it never holds both the login form and a menu.
        layoutNavigation.removeAllViews();
        layoutNavigation.addView(view);
    }

    /**
     * Checks connectivity first; when offline no request is built and a toast explains why.
     */
    private void login(String username, String password) {
    	if (conn.isOnline()) {
    		 try {

                 String content = Assets.readFromAssets(getApplicationContext(), "json/login.json");
                 JSONObject test = new JSONObject(content);

                 JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
                 JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
                 JSONObject loglogin = soapenvBody.getJSONObject("log:login");

                 JSONObject userNameJson = loglogin.getJSONObject("userName");
                 // The trimmed credentials go into each field's "$" text value in the template
                 // body.
                 userNameJson.put("$", username);
                 JSONObject passwordJson = loglogin.getJSONObject("password");
                 passwordJson.put("$", password);

                 loglogin.put("userName", userNameJson);
                 loglogin.put("password", passwordJson);

                 soapenvBody.put("log:login", loglogin);
                 soapenvEnvelope.put("soapenv:Body", soapenvBody);
                 test.put("soapenv:Envelope", soapenvEnvelope);

                 me.architania.archlib.connection.ConnectionEntity ce = new ConnectionEntity(Connection.POST,
                         "https://backend.example:8443/ffp-smile-default/1.0.0/LoginService",
                         test.toString());
                 ce.setHeaders(CommonCons.getBadgerJSONHeader());
                 ce.setCallback(new ConnectionQueueCallback() {
                     @Override
                     public void processResponse(int returnCode, byte[] response) {
                         if (returnCode != -1) {
                             String res = new String(response);
                             try {
                                 JSONObject jsonObject = new JSONObject(res);
                                 JSONObject returnRes = jsonObject.getJSONObject("loginResponse").getJSONObject("return");

                                 // Only status "00" counts as success; any other status shows the
                                 // server's message field as a toast.
                                 if (returnRes.getString("status").equals("00")) {

                                     // These are the values later read by getProfile and by
                                     // MessageDetailActivity's request header.
                                     session.createSessionBoolean("is_login", true);
                                     session.createSessionString("ticketNumber", returnRes.getString("ticketNumber"));
                                     GAMobileSettings.getInstance(getApplicationContext()).ticketNumber = returnRes.getString("ticketNumber");
                                     GAMobileSettings.save(getApplicationContext());
                                     session.createSessionString("userId", returnRes.getString("userId"));

                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             // Rebuilding the drawer touches views, so it runs on
                                             // the UI thread.
                                             addListViewToSideMenu();
                                         }
                                     });
                                 } else {
                                     toast(returnRes.getString("message"));
                                 }

                             } catch (JSONException e) {
                                 e.printStackTrace();
                                 toast("Login failed. Please try again");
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
        else {
            toast("This device is not connect to the internet. Please check your internet connectivity");
        }
    }
   
    /**
     * Posts to the UI thread, so the queue callbacks can call it directly.
     */
    public void toast(final String message) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.msg_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// When the toggle handles the home click it consumes it, so the home case below runs only
		// when the toggle does not.
		if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.compose:
                	Intent intent = new Intent(getApplicationContext(), ComposeMessageActivity.class);
        			startActivity(intent);
                	break;
                default:
                    break;
            }
        }
		
		// Handled items still fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
	 @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		 super.onPostCreate(savedInstanceState);
		 // Run after state restore so the drawer indicator matches whether the drawer is open.
		 drawerToggle.syncState();
	}
	 
	 @Override
	public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
		 // Forwarded so the toggle can refresh its drawable after a configuration change.
		 drawerToggle.onConfigurationChanged(newConfig);
	}
}
