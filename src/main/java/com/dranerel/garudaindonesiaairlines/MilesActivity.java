package com.dranerel.garudaindonesiaairlines;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranerel.garudaindonesiaairlines.adapter.NavigationListViewAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.fragment.miles.CardRedemptionFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.ClaimFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.EarnMilesFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.LoungeRedemption;
import com.dranerel.garudaindonesiaairlines.fragment.miles.MemberPromoActivity;
import com.dranerel.garudaindonesiaairlines.fragment.miles.MileageStatementFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.ProfileFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.RedemptionHistoryFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.RedemptionListFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.ShowCardFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.TransactionHistoryFragment;
import com.dranerel.garudaindonesiaairlines.fragment.myflight.FragmentSearchTravelHistory;
import com.dranerel.garudaindonesiaairlines.fragment.myflight.UpcomingTrip;
import com.dranerel.garudaindonesiaairlines.manager.LoginManager;
import com.dranerel.garudaindonesiaairlines.manager.LogoutManager;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONObject;

public class MilesActivity extends ActionBarActivity implements ProgressBarCallback,OnClickListener{
	private Connection conn; 
	private Session session;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private LinearLayout layoutNavigation;
	private int unseenCount = 0;
	private Bundle extras;
	private TextView ui_hot = null;
	private ShowCardFragment showCardFragment;
	private int selectedMenu = -1;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);
		
		conn = new Connection(this.getApplicationContext());
		session = new Session(this.getApplicationContext());
		
		setContentView(R.layout.activity_structure_layout);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		layoutNavigation = (LinearLayout) findViewById(R.id.layoutNavigation);
		
		// ActionBarDrawerToggle ties together the the proper
        // interactions between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(this, // host Activity
                drawerLayout, // DrawerLayout object
                R.drawable.ic_drawer, // nav drawer icon to replace 'Up' caret
                R.string.drawer_open, // "open drawer" description for
                                        // accessibility
                R.string.drawer_close // "close drawer" description for
                                        // accessibility
        ) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to
                                            // onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to
                                            // onPrepareOptionsMenu()
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(!session.is_login()){
			drawerToggle.setDrawerIndicatorEnabled(false);
			 getSupportActionBar().setHomeButtonEnabled(true);
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		
		extras = getIntent().getExtras();
		int index = extras.getInt("index",-1);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		switch(index){
		case 1:
			getSupportActionBar().setTitle("GarudaMiles e-Card");
			showCardFragment = new ShowCardFragment();
			transaction.replace(R.id.content_frame, showCardFragment);
			transaction.commit();
			break;
		case 2:
			getSupportActionBar().setTitle("Mileage Statement");
			transaction.replace(R.id.content_frame, new MileageStatementFragment());
			transaction.commit();
			break;
		case 3:
			getSupportActionBar().setTitle("Redemption History");
			transaction.replace(R.id.content_frame, new RedemptionHistoryFragment());
			transaction.commit();
			break;
		case 4:
			getSupportActionBar().setTitle("Transaction History");
			transaction.replace(R.id.content_frame, new TransactionHistoryFragment());
			transaction.commit();
			break;
		case 5:
			getSupportActionBar().setTitle("Miles Calculator");
			transaction.replace(R.id.content_frame, new EarnMilesFragment());
			transaction.commit();
			break;
		case 6:
			getSupportActionBar().setTitle("Claim Missing Miles");
			transaction.replace(R.id.content_frame, new ClaimFragment());
			transaction.commit();
			break;
		case 8:
			getSupportActionBar().setTitle("Redeem Miles");
			transaction.replace(R.id.content_frame, new RedemptionListFragment());
			transaction.commit();
			break;
		
		case 9:
			getSupportActionBar().setTitle("Request Lounge Redemption");
			transaction.replace(R.id.content_frame, new LoungeRedemption());
			transaction.commit();
			break;
		case 10:
			getSupportActionBar().setTitle("Request Card Redemption");
			transaction.replace(R.id.content_frame, new CardRedemptionFragment());
			transaction.commit();
			break;
		case 12://upcoming trip
			getSupportActionBar().setTitle("Upcoming Trip");
			transaction.replace(R.id.content_frame, new UpcomingTrip());
			transaction.commit();
			break;
		case 13://Find Past Travel
			getSupportActionBar().setTitle("Find Past Travel");
			transaction.replace(R.id.content_frame, new FragmentSearchTravelHistory());
			transaction.commit();
			break;
		case 14://Profile
			getSupportActionBar().setTitle("Profile");
			transaction.replace(R.id.content_frame, new ProfileFragment());
			transaction.commit();
			break;
			
		case 100:
			Logger.log("EXIT 1");
			break;
				
		}
		
		if(session.is_login()){
			addListViewToSideMenu();
			unreadMessage();
		}else{
			addLoginViewToSideMenu();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		unreadMessage();
	}
	
public void hideSoftKeyboard() {
		
		try{
			if(getCurrentFocus()!=null) {
				InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}catch(Exception ex){
			
		}
		
	}
	
	public void hideKeyboard(EditText et){
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		} catch(Exception ex){
			
		}
	}
	
	public void showSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		view.requestFocus();
		inputMethodManager.showSoftInput(view, 0);
	}
	
	private void getProfile(String ticketNumber, final TypefaceTextView txtName, 
			final TypefaceTextView txtGarudaMilesNumber){
		
		try{
			  
			  String content = Assets.readFromAssets(getApplicationContext(), "json/viewMemberProfile.json");
			  JSONObject request = new JSONObject(content);
			  JSONObject soapenvEnvelope = request.getJSONObject("soapenv:Envelope");
			  JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
			  JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
			  JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
			  wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", ticketNumber));
			  wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
			  soapenvHeader.put("wsse:Security", wsseSecurity);
			  soapenvEnvelope.put("soapenv:Header", soapenvHeader);
			  request.put("soapenv:Envelope", soapenvEnvelope);
			  
			  
			  ConnectionEntity ce = new ConnectionEntity(me.architania.archlib.connection.Connection.POST, 
		         "https://api.example:8443/ffp-smile-default/1.0.0/MemberService", request.toString());
		     ce.setHeaders(CommonCons.getBadgerJSONHeader());
		     ce.setCallback(new ConnectionQueueCallback(){

				@Override
				public void processResponse(int returnCode, byte[] response) {
					if(returnCode == -1){
						toast("Unable to load your profile. Please try again");
					}else{
						String res = new String(response);
						try {
							JSONObject data = new JSONObject(res);
							JSONObject viewMemberProfileResponse = data.getJSONObject("viewMemberProfileResponse");
							JSONObject customerProfile = viewMemberProfileResponse.getJSONObject("customerProfile");
							JSONObject customerInfo = customerProfile.getJSONObject("customerInfo");
							final String cardNumber = customerInfo.getString("cardNumber");
							final String fullName = customerInfo.getString("fullName");
							session.createSessionString("nama", fullName);
							session.createSessionString("garudaMilesNumber", cardNumber);
							session.createSessionString("email", customerProfile.getString("email"));
							
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									
									txtName.setText(fullName);
									txtGarudaMilesNumber.setText("GarudaMiles Number: " + cardNumber);
								}
								
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}
		    	 
		     });
		     ConnectionQueue cq = ConnectionQueue.getInstance();
		     cq.addConnection(ce);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	private void addListViewToSideMenu(){
		layoutNavigation.removeAllViews();
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_side_menu, null, false);
		TypefaceTextView txtName = (TypefaceTextView)view.findViewById(R.id.txtName);
		final TypefaceTextView txtgmNumb = (TypefaceTextView)view.findViewById(R.id.txtgmNumb);
		txtName.setText(session.getSessionString("nama"));
		txtgmNumb.setText("GarudaMiles Number: " + session.getSessionString("userId"));
		LinearLayout home = (LinearLayout)view.findViewById(R.id.btnHome);
		home.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				hideNavDrawer();
				setResult(100);
				finish();
			}
			
		});
		
		LinearLayout profile = (LinearLayout)view.findViewById(R.id.profile);
		profile.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				hideNavDrawer();
				getSupportActionBar().setTitle("Profile");
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, new ProfileFragment());
				transaction.commit();
			}
			
		});
		final ListView expLv = (ListView) view.findViewById(R.id.elv_side_menu);
		expLv.setAdapter(new NavigationListViewAdapter(getApplicationContext()));
		expLv.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(),MilesActivity.class);
				int index = ((NavigationListViewAdapter)parent.getAdapter()).getItem(position).getIndex();
				Bundle extras = new Bundle();
				extras.putInt("index", index);
				switch(index){
				case 1:
					extras.putInt("childPos",1);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 2:
					extras.putInt("childPos",2);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 3:
					extras.putInt("childPos",3);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 4:
					extras.putInt("childPos",4);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 5:
					extras.putInt("childPos",5);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 6:
					extras.putInt("childPos",6);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 7:
					intent = new Intent(getApplicationContext(), MemberPromoActivity.class);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 8:
					extras.putInt("childPos",8);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 9:
					extras.putInt("childPos",9);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 10:
					extras.putInt("childPos",10);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 12:
					extras.putInt("childPos",12);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 13:
					extras.putInt("childPos",13);
					intent.putExtras(extras);
					startActivity(intent);
					setResult(100);
					finish();
					break;
				case 100:
					extras.putInt("childPos",100);
					Logger.log("EXIT 22");
					Session session = new Session(getApplicationContext());
					session.logout();
					Intent iintent = new Intent(getApplicationContext(), LoginActivity.class);
					iintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(iintent);
					LogoutManager logoutMan = new LogoutManager(getApplicationContext());
					logoutMan.logout();
					break;
				}
				
			}
			
		});
		layoutNavigation.addView(view);
		getProfile(session.getSessionString("ticketNumber", ""),txtName, txtgmNumb);
	}	
	
	public void showNavDrawer(){
		drawerLayout.openDrawer(layoutNavigation);
	}
	
	public void hideNavDrawer(){
		drawerLayout.closeDrawer(layoutNavigation);
	}
	
	private void addLoginViewToSideMenu(){
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_side_login, null, false);
		final EditText textNumber = (EditText)view.findViewById(R.id.textUsername);
		final EditText textPassword = (EditText)view.findViewById(R.id.textPassword);
		TypefaceTextView textForgot = (TypefaceTextView)view.findViewById(R.id.btnForgot);
		Button buttonLogin = (Button)view.findViewById(R.id.buttonLogin);
		TypefaceTextView textRegister = (TypefaceTextView)view.findViewById(R.id.textRegister);
		final CheckBox stayLoginCheckBox = (CheckBox)view.findViewById(R.id.stay_login_checkbox);
		
		textPassword.setTypeface(Typeface.DEFAULT);
		textPassword.setTransformationMethod(new PasswordTransformationMethod());
		
        textPassword.measure(0, 0);
        textNumber.setMinHeight(textPassword.getMeasuredHeight());
        textNumber.setMaxHeight(textPassword.getMeasuredHeight());
        textNumber.setPadding(textPassword.getPaddingLeft(), 0, 0, 0);
        textNumber.setGravity(Gravity.CENTER_VERTICAL);
        
		stayLoginCheckBox.setChecked(true);
		final GAMobileSettings settings = GAMobileSettings.getInstance(this);
		LinearLayout home = (LinearLayout)view.findViewById(R.id.btnHome);
		home.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				hideNavDrawer();
				setResult(100);
				finish();
			}
			
		});
		stayLoginCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.stayLogin = isChecked;
				GAMobileSettings.save(getApplicationContext());
			}
		});
		Button buttonShowMycard = (Button)view.findViewById(R.id.buttonShowMyCard);
		buttonShowMycard.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) { 
				GAMobileSettings settings = GAMobileSettings.getInstance(getApplicationContext());
				if(settings.imagecardUrl == null){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MilesActivity.this);
					alertDialogBuilder.setTitle("Information");
					alertDialogBuilder.setMessage("To keep using this button, just login for one-time only and select \"Show My Card\"");
					 
					alertDialogBuilder.setPositiveButton("OK", null);
	 
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}else{
					Intent intent = new Intent(getApplicationContext(), MilesActivity.class);
					Bundle extras = new Bundle();
					extras.putInt("groupPos",0);
					extras.putInt("index", 1);
					extras.putInt("childPos", 1);
					intent.putExtras(extras);
					startActivity(intent);
				}
			}
			
		});
		buttonLogin.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String username = textNumber.getText().toString().trim();
				String password = textPassword.getText().toString().trim();
				if(username.length() > 0){
					if(password.length() > 0){
						login(username,password);
					}else{
						popUp("Insert password");
					}
				}else{
					popUp("Insert username");
				}
			}
			
		});
		textRegister.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), Register1Activity.class);
				startActivity(intent);
			}
			
		});
		textForgot.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), ForgotPassword.class);
				startActivity(intent);
			}
			
		});
		layoutNavigation.removeAllViews();
		layoutNavigation.addView(view);
	}
	
	public void popUp(final String message){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MilesActivity.this);
				alertDialogBuilder.setTitle("Information");
				 
				alertDialogBuilder
					.setMessage(message)
					.setPositiveButton("OK",null);
				 
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			
		});
	}
	
	private void login(String username, String password){
		if(conn.isOnline()){
			LoginManager loginManager = new LoginManager(this);
			loginManager.setProgressBarCallback(this);
			loginManager.setLoginListener(new LoginManager.LoginListener(){

				@Override
				public void onLoginSuccess(boolean isNewUser) {
					if(isNewUser){
						if(showCardFragment != null){
							if(showCardFragment.isVisible()){
								showCardFragment.refreshImage();
							}
						}
					}
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							addListViewToSideMenu();
						}
						
					});
				}

				@Override
				public void onLoginFailed(final String message) {
					stopProgressBar();
				}
				
			});
			startProgressBar();
			loginManager.login(username, password);
		}else{
			toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
       // Inflate the menu items for use in the action bar  
       MenuInflater inflater = getMenuInflater();
       int groupPos = extras.getInt("groupPos",-1);
       int index = extras.getInt("index", -1);
       if(groupPos == 0){
    	   int childPos = extras.getInt("childPos",-1);
    	   if(childPos == 6){//claim
    		   inflater.inflate(R.menu.claim_menu, menu);
    	   }else if(childPos == 9){//request lounge
    		   inflater.inflate(R.menu.home_menu, menu);
    		   try{
	    			View menu_hotlist = MenuItemCompat.getActionView(menu.findItem(R.id.msg_menu));
					ui_hot = (TextView)menu_hotlist.findViewById(R.id.hotlist_hot);
					updateHotCount(unseenCount);
					@SuppressWarnings("unused")
					MyMenuItemStuffListener listener = new MyMenuItemStuffListener(menu_hotlist, "Show message") {
	    	            @Override public void onClick(View v) {
	    	                Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
	    	                startActivity(intent);
	    	            }
	    	        };
	    		}catch(Exception ex){
	    			ex.printStackTrace();
	    		}
    	   }else{
    		   inflater.inflate(R.menu.home_menu, menu);
    		   try{
	    			View menu_hotlist = MenuItemCompat.getActionView(menu.findItem(R.id.msg_menu));
					ui_hot = (TextView)menu_hotlist.findViewById(R.id.hotlist_hot);
					updateHotCount(unseenCount);
					@SuppressWarnings("unused")
					MyMenuItemStuffListener listener = new MyMenuItemStuffListener(menu_hotlist, "Show message") {
	    	            @Override public void onClick(View v) {
	    	                Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
	    	                startActivity(intent);
	    	            }
	    	        };
	    		}catch(Exception ex){
	    			ex.printStackTrace();
	    		}
    	   }
       }else{
    	   inflater.inflate(R.menu.home_menu, menu);
    	   try{
    			View menu_hotlist = MenuItemCompat.getActionView(menu.findItem(R.id.msg_menu));
				ui_hot = (TextView)menu_hotlist.findViewById(R.id.hotlist_hot);
				updateHotCount(unseenCount);
				@SuppressWarnings("unused")
				MyMenuItemStuffListener listener = new MyMenuItemStuffListener(menu_hotlist, "Show message") {
    	            @Override public void onClick(View v) {
    	                Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
    	                startActivity(intent);
    	            }
    	        };
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
       }
       Logger.log("index " + index);
       MenuItem item = menu.findItem(R.id.msg_menu);
		switch(index){
		case 1:
			if(item != null) item.setVisible(false);
			break;
		case 6:
			if(item != null) item.setVisible(false);
			break;
		case 10:
			if(item != null) item.setVisible(false);
			break;
		default:
			if(item != null) item.setVisible(true);
			break;
		}
       return super.onCreateOptionsMenu(menu);  
    }
	
	abstract static class MyMenuItemStuffListener implements OnClickListener, OnLongClickListener {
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
	        final int midy = screenPos[1] + height / 2;
	        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	        Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
	        if (midy < displayFrame.height()) {
	            // Show along the top; follow action buttons
	            cheatSheet.setGravity(Gravity.TOP|Gravity.RIGHT,
	                    screenWidth - screenPos[0] - width / 2, height);
	        } else {
	            // Show along the bottom center
	            cheatSheet.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, height);
	        }
	        cheatSheet.show();
	        return true;
	    }
	}
	
	
	
	@SuppressLint("NewApi")
	public void updateHotCount(final int new_hot_number) {
        unseenCount = new_hot_number;
        if (ui_hot == null) return;
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        if (new_hot_number == 0)
		            ui_hot.setVisibility(View.GONE);
		        else {
		            ui_hot.setVisibility(View.VISIBLE);
		            if(new_hot_number > 99){
		            	ui_hot.setText("99+");
		            }else{
		            	ui_hot.setText(Integer.toString(new_hot_number));
		            }
		            
		        }
		        try{
		        	invalidateOptionsMenu();
		        }catch(Exception ex){
		        	
		        }
			}
		});
        
    }
	
	private void unreadMessage(){
		if(conn.isOnline()){
			try{
				  
				  String content = Assets.readFromAssets(getApplicationContext(), "json/countUnseenMessage.json");
				  JSONObject request = new JSONObject(content);
				  JSONObject soapenvEnvelope = request.getJSONObject("soapenv:Envelope");
				  JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				  JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				  JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				  wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				  wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				  soapenvHeader.put("wsse:Security", wsseSecurity);
				  soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				  request.put("soapenv:Envelope", soapenvEnvelope);
				  
				  
				  ConnectionEntity ce = new ConnectionEntity(me.architania.archlib.connection.Connection.POST, 
			         "https://api.example:8443/ffp-smile-default/1.0.0/MessagingService", request.toString());
			     ce.setHeaders(CommonCons.getBadgerJSONHeader());
			     ce.setCallback(new ConnectionQueueCallback(){

					@SuppressLint("NewApi")
					@Override
					public void processResponse(int returnCode, byte[] response) {
						if(returnCode == -1){
							
						}else{
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								if(!data.has("faultcode")){
									JSONObject countUnseenMessageResponse = data.getJSONObject("countUnseenMessageResponse");
									unseenCount = Integer.parseInt(countUnseenMessageResponse.getString("unseenCount"));
									runOnUiThread(new Runnable(){

										@Override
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
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		if (drawerToggle.onOptionsItemSelected(item)) {
			b = true;
		}else{
			Intent intentMsg;
			switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
			case R.id.msg_menu:
				intentMsg = new Intent(getApplicationContext(), MessageActivity.class);
				startActivity(intentMsg);
				finish();
				break;
			case R.id.add:
				Intent intent = new Intent(getApplicationContext(),MakeClaimActivity.class);
				startActivity(intent);
				break;
			}
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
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
		runOnUiThread(new Runnable(){
			 
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(true);
			}
			
		});
	}

	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		
	}

}
