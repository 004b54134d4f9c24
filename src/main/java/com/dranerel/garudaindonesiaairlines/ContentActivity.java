/*
 * Hosts the main screen: a drawer layout whose content frame holds one tagged view-pager fragment,
 * and whose side panel shows either a login form or, once the session is logged in, a member menu
 * with a profile header. onCreate builds the drawer, reuses or creates the pager fragment,
 * registers a broadcast receiver and requests a push registration id, then picks the side panel
 * from the session's login flag. Logging in through the side form rebuilds the panel as the member
 * menu. That menu shows cached session values at once and queues a profile request, whose reply
 * updates the cache, session and header or swaps back to the login form. Back presses either ask
 * to close the app or pop the deepest fragment back stack that has entries.
 */
package com.dranerel.garudaindonesiaairlines;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dranerel.garudaindonesiaairlines.adapter.NavigationListViewAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.fragment.ViewPagerFragment;
import com.dranerel.garudaindonesiaairlines.fragment.miles.MemberPromoActivity;
import com.dranerel.garudaindonesiaairlines.gcm.WakeLocker;
import com.dranerel.garudaindonesiaairlines.manager.LoginManager;
import com.dranerel.garudaindonesiaairlines.manager.LogoutManager;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.GoogleMessagingManager;
import id.co.asyst.mobile.android.utils.CommonUtils;

import java.io.IOException;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONObject;

public class ContentActivity extends ActionBarActivity implements
		ProgressBarCallback, GoogleMessagingManager.GCMListener {
	
	public static boolean isHome = true;

	private AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Tracks whether mHandleMessageReceiver is registered, so onDestroy unregisters it only when
	 * onCreate got that far; unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	private boolean isRegistered = false;

	// #SLIDING MENU
	private ActionBarDrawerToggle drawerToggle;
	public DrawerLayout drawerLayout;
	/**
	 * The drawer's side panel. addListViewToSideMenu and addLoginViewToSideMenu replace all its
	 * children, and showNavDrawer and hideNavDrawer open and close it whichever form it holds.
	 */
	private LinearLayout layoutNavigation;
	/**
	 * Both login views are assigned only when the login form is inflated and stay null until then,
	 * which is why showLoadingLogin and hideLoadingLogin null-check them.
	 */
	private Button buttonLogin;
	private View progressBar;

	private Session session;
	/**
	 * Recomputed on every addListViewToSideMenu call: true only when cache slot 7 already holds a
	 * profile, so the header can be filled from session strings before the network reply arrives.
	 */
	private boolean isProfileHasbeenLoaded = false;
	/**
	 * These point into the most recently inflated member menu; the profile callback null-checks
	 * them before changing their visibility.
	 */
	private LinearLayout profile;
	private ProgressBar profileProgressBar;
	private Connection conn;
	private Cache cache;
	/**
	 * Last push registration id delivered through the GCM listener; the same value is also written
	 * to the session under "registration_id".
	 */
	private String registration_id;
	/**
	 * The single pager fragment under the tag "viewPagerFragment". Both home buttons and
	 * onActivityResult move it back to page 0, and onBackPressed logs its child back stack size.
	 */
	private ViewPagerFragment vpf = null;

	public void showNavDrawer() {
		drawerLayout.openDrawer(layoutNavigation);
	}

	public void hideNavDrawer() {
		drawerLayout.closeDrawer(layoutNavigation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegistered) {
			unregisterReceiver(mHandleMessageReceiver);
			isRegistered = false;
		}
	}

	/**
	 * On each DISPLAY_MESSAGE broadcast it acquires and immediately releases the wake lock through
	 * WakeLocker; the intent's contents are not read.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WakeLocker.acquire(getApplicationContext());
			WakeLocker.release();
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView add content,
		// otherwise requestWindowFeature throws. The title-bar spinner then stays hidden until
		// startProgressBar turns it on.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_structure_layout);

		// session decides which side panel is shown at the end of onCreate, conn gates login on
		// connectivity, and cache holds the profile that addListViewToSideMenu checks.
		session = new Session(getApplicationContext());
		conn = new Connection(getApplicationContext());
		cache = new Cache(getApplicationContext());

		// Called only for its effect; the returned instance is discarded here and fetched again
		// where the login form needs it.
		GAMobileSettings.getInstance(ContentActivity.this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		layoutNavigation = (LinearLayout) findViewById(R.id.layoutNavigation);
		// Ties the action bar home icon to the drawer. Both callbacks invalidate the options menu
		// so onCreateOptionsMenu runs again after the drawer changes state; invalidateOptionsMenu
		// exists only from API 11, hence the version checks and the NewApi suppression.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					invalidateOptionsMenu();
				}
			}

			public void onDrawerOpened(View drawerView) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					invalidateOptionsMenu();
				}
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);

		// When the activity is recreated, the fragment manager restores the tagged fragment. It is
		// looked up first so a second pager is not stacked on top, and a new one is built only
		// when none exists.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"viewPagerFragment");
		if (fragment != null) {
			vpf = (ViewPagerFragment) fragment;
		} else {
			vpf = new ViewPagerFragment();
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			vpf.setArguments(extras);
		}

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// Replacing with the same tag keeps exactly one fragment under "viewPagerFragment" in
		// content_frame, which the lookup above relies on next time.
		transaction.replace(R.id.content_frame, vpf, "viewPagerFragment");
		transaction.commit();

		// Set up and subscribe the push notification
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.dranerel.garudaindonesiaairlines.DISPLAY_MESSAGE"));
		// Set right after registration so onDestroy knows there is a receiver to unregister.
		isRegistered = true;

		// Any failure while setting up push registration is printed and swallowed, so the screen
		// still finishes building; ids arrive later through onRegistrationSuccess or onRegistered.
		try {

			GoogleMessagingManager gcmManager = new GoogleMessagingManager(this,
					"YOUR_GCM_SENDER_ID",
					String.valueOf(CommonUtils.getAppVersion(this)),
					GAMobileSettings.getPrefs(this));
			gcmManager.setGcmListener(this);
			gcmManager.requestRegistrationId();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The session's login flag picks the side panel; either way the panel is rebuilt from
		// scratch.
		if (session.is_login()) {
			// Was login
			addListViewToSideMenu();
		} else {
			// Was not login
			addLoginViewToSideMenu();
		}
		hideSoftKeyboard();

	}

	@SuppressLint("NewApi")
	/**
	 * Requests the member profile, caches it and shows it in the side menu.
	 * On a fault response the login view is shown instead.
	 */
	private void getProfile(String ticketNumber, final TypefaceTextView txtName, final TypefaceTextView txtGarudaMilesNumber) {
		// Builds the request from a JSON template in assets. The ticket number is written as
		// Envelope > Header > Security > UsernameToken > Username through Payload.createJSON with
		// key "$". getJSONObject returns the nested objects themselves, so the put calls back up
		// the chain store the same instances again and do not change the result.
		try {
			// Get profile
			String content = Assets.readFromAssets(getApplicationContext(),
					"json/viewMemberProfile.json");

			// Put the ticket number as username into the request template
			JSONObject test = new JSONObject(content);

			JSONObject soapenvEnvelope = test
					.getJSONObject("soapenv:Envelope");
			JSONObject soapenvHeader = soapenvEnvelope
					.getJSONObject("soapenv:Header");
			
			JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
			JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
			wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", ticketNumber)); 
			
			wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
			soapenvHeader.put("wsse:Security", wsseSecurity);
			
			soapenvEnvelope.put("soapenv:Header", soapenvHeader);

			test.put("soapenv:Envelope", soapenvEnvelope);

			// Nothing is sent here. The entity is handed to the ConnectionQueue singleton at the
			// end, and its callback handles the reply.
			ConnectionEntity ce = new ConnectionEntity(Connection.POST,
					"https://api.example:8443/ffp-smile-default/1.0.0/MemberService", test.toString());
			ce.setHeaders(CommonCons.getBadgerJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {

				@Override
				public void processResponse(int returnCode, byte[] response) {
					if (returnCode == -1) {
						toast("Unable to load your profile. Please try again");
						String res = new String(response);

					} else {
						String res = new String(response);
						try {
							JSONObject json = new JSONObject(res);
							// A reply containing "faultcode" turns the side panel back into the
							// login form. Any other reply must hold
							// viewMemberProfileResponse.customerProfile, or a JSONException is
							// thrown and only printed.
							if (json.has("faultcode")) {

								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
									invalidateOptionsMenu();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addLoginViewToSideMenu();
									}
								});
							} else {
								JSONObject customerProfile = json.getJSONObject(
										"viewMemberProfileResponse")
										.getJSONObject("customerProfile");
								// Slot 7 receives the whole customerProfile and slot 15 its
								// customerInfo. Slot 7 is the one addListViewToSideMenu checks
								// before showing session strings.
								cache.writeCache(Cache.PROFILE_CODE,
										customerProfile.toString());

								JSONObject customerInfo = customerProfile
										.getJSONObject("customerInfo");

								cache.writeCache(Cache.CUSTOMER_INFO_CODE,
										customerInfo.toString());
								// If cardNumber, fullName or email is missing, the JSONException
								// skips the remaining session writes and the UI update. Cache and
								// session writes made before that point remain.
								final String cardNumber = customerInfo.getString("cardNumber");
								final String fullName = customerInfo.getString("fullName");
								// "nama" and "garudaMilesNumber" are the keys
								// addListViewToSideMenu reads back to fill the header from cache
								// on a later rebuild.
								session.createSessionString("nama",
										fullName);
								session.createSessionString("garudaMilesNumber",
										cardNumber);
								session.createSessionString("email",
										customerProfile.getString("email"));
								
								// The views are changed on the main thread. The progress bar and
								// profile fields are null-checked because they are set only after
								// a member menu has been inflated; the two text views are the ones
								// the caller passed in.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (profileProgressBar != null) {
											profileProgressBar
													.setVisibility(View.GONE);
										}
										if (profile != null) {
											profile.setVisibility(View.VISIBLE);
										}
										txtName.setText(fullName);
										txtGarudaMilesNumber
												.setText("GarudaMiles Number: "
														+ cardNumber);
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

	@Override
	public void onResume() {		
		super.onResume();
		Logger.log("ContentActivity onResume");
	}
	
	@SuppressLint("NewApi")
	public void addListViewToSideMenu() {
		// Invalidated so onCreateOptionsMenu runs again for the new panel; the API check matches
		// the drawer callbacks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
		// Cleared before inflating so the panel never holds the login form and the member menu
		// together.
		layoutNavigation.removeAllViews();
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout_side_menu, null, false);

		final TypefaceTextView txtName = (TypefaceTextView) view
				.findViewById(R.id.txtName);
		final TypefaceTextView txtgmNumb = (TypefaceTextView) view
				.findViewById(R.id.txtgmNumb);
		profileProgressBar = (ProgressBar) view
				.findViewById(R.id.progressbar);
		LinearLayout home = (LinearLayout) view.findViewById(R.id.btnHome);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNavDrawer();		
	
				// Home only closes the drawer and returns the pager to its first page; no activity
				// is started.
				vpf.getmViewPager().setCurrentItem(0);
			}

		});
		profile = (LinearLayout) view.findViewById(R.id.profile);
		profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNavDrawer();

				// Opens MilesActivity with groupPos 0 and childPos and index 14, under request
				// code 10 like the menu rows; onActivityResult ignores the request code and checks
				// only the result code.
				Intent intent = new Intent(getApplicationContext(),
						MilesActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("groupPos", 0);
				extras.putInt("childPos", 14);
				extras.putInt("index", 14);
				intent.putExtras(extras);
				startActivityForResult(intent, 10);

			}
		});
		ListView expLv = (ListView) view
				.findViewById(R.id.elv_side_menu);
		expLv.setAdapter(new NavigationListViewAdapter(getApplicationContext()));
		// Each row's adapter item carries an index that picks the destination. Most indexes open
		// MilesActivity with childPos equal to the index, e.g. index 4 sends index=4 and
		// childPos=4. Index 7 opens MemberPromoActivity with no extras, 100 logs out, and any
		// other value, such as 11, only closes the drawer.
		expLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				hideNavDrawer();
				int index = ((NavigationListViewAdapter) parent.getAdapter())
						.getItem(position).getIndex();
				Intent intent = new Intent(getApplicationContext(),
						MilesActivity.class);
				Bundle extras = new Bundle();

				extras.putInt("index", index);
				switch (index) {
				case 1:
					extras.putInt("childPos", 1);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;

				case 2:
					extras.putInt("childPos", 2);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;
				case 3:
					extras.putInt("childPos", 3);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;
				case 4:
					extras.putInt("childPos", 4);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;
				case 5:
					extras.putInt("childPos", 5);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;
				case 6:
					extras.putInt("childPos", 6);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;
				case 7:
					intent = new Intent(getApplicationContext(),
							MemberPromoActivity.class);
					startActivityForResult(intent, 10);
					break;
				case 8:
					extras.putInt("childPos", 8);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;
				case 9:
					extras.putInt("childPos", 9);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);

					break;
				case 10:
					extras.putInt("childPos", 10);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;
				case 12:
					extras.putInt("childPos", 12);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;
				case 13:
					extras.putInt("childPos", 13);
					intent.putExtras(extras);
					startActivityForResult(intent, 10);
					break;
				case 100:
					extras.putInt("childPos", 100);
					Logger.log("EXIT 22");

					// Logout path: a fresh Session clears the stored login, and
					// LogoutManager.logout runs last.
					Session session = new Session(getApplicationContext());
					session.logout();
					
					Intent exitIntent = new Intent(getApplicationContext(),
							LoginActivity.class);
					exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(exitIntent);
					
					LogoutManager logoutMan = new LogoutManager(getApplicationContext());
					logoutMan.logout();

					break;
				default:
					break;
				}

			}
		});

		layoutNavigation.addView(view);
		// Reset before each check so a value from an earlier inflate does not carry over; an
		// IOException reading the cache leaves it false.
		isProfileHasbeenLoaded = false;
		try {
			String cacheProfile = cache.getCache(Cache.PROFILE_CODE);
			if(cacheProfile!=null){
				isProfileHasbeenLoaded = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With a cached profile the header shows session strings at once. getProfile runs in both
		// cases, so the header is refreshed when the reply arrives; without a cache it keeps its
		// inflated text until then.
		if (isProfileHasbeenLoaded) {
			txtName.setText(session.getSessionString("nama"));
			txtgmNumb
					.setText("GarudaMiles Number: "
							+ session.getSessionString("garudaMilesNumber"));
		}
		// The ticket number defaults to "" when the session never stored one, and that value is
		// still sent.
		getProfile(session.getSessionString("ticketNumber",""), txtName, txtgmNumb);
	}

	private void addLoginViewToSideMenu() {

		// Called from onCreate and from the fault branch of the profile reply. It inflates the
		// login form, wires every control, and only at the end swaps the form into the panel.
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout_side_login, null, false);

		final EditText textNumber = (EditText) view
				.findViewById(R.id.textUsername);
		final EditText textPassword = (EditText) view
				.findViewById(R.id.textPassword);
		buttonLogin = (Button) view.findViewById(R.id.buttonLogin);
		TypefaceTextView textRegister = (TypefaceTextView) view
				.findViewById(R.id.textRegister);
		
		TypefaceTextView textForgot = (TypefaceTextView) view.findViewById(R.id.btnForgot);
		
		this.progressBar = view.findViewById(R.id.loadingbar_login);

		CheckBox stayLoginCheckBox = (CheckBox) view.findViewById(R.id.stay_login_checkbox);

		progressBar.setVisibility(View.GONE);
		final GAMobileSettings settings = GAMobileSettings.getInstance(this);
		textPassword.setTypeface(Typeface.DEFAULT);
		textPassword.setTransformationMethod(new PasswordTransformationMethod());
		// measure(0, 0) uses UNSPECIFIED in both directions, giving the password field's natural
		// height. The username field is then pinned to that height and left padding so the two
		// fields line up after the password typeface change.
		textPassword.measure(0, 0);

		textNumber.setMinHeight(textPassword.getMeasuredHeight());
		textNumber.setMaxHeight(textPassword.getMeasuredHeight());
		textNumber.setPadding(textPassword.getPaddingLeft(), 0, 0, 0);
		textNumber.setGravity(Gravity.CENTER_VERTICAL);

		// The box is checked before the listener is attached, so this does not fire it;
		// settings.stayLogin changes only when the user toggles the box.
		stayLoginCheckBox.setChecked(true);

		stayLoginCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Written to the shared settings instance, then persisted through save.
						settings.stayLogin = isChecked;
						GAMobileSettings
								.save(getApplicationContext());
					}
				});

		Button buttonShowMycard = (Button) view
				.findViewById(R.id.buttonShowMyCard);
		LinearLayout home = (LinearLayout) view.findViewById(R.id.btnHome);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNavDrawer();	
			
				vpf.getmViewPager().setCurrentItem(0);

			}

		});
		
		buttonShowMycard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a stored card image URL only an information dialog appears. Otherwise
				// MilesActivity opens with groupPos 0 and index and childPos 1 through plain
				// startActivity, so no result comes back.
				if (GAMobileSettings.getInstance(ContentActivity.this).imagecardUrl == null) {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							ContentActivity.this);
					alertDialogBuilder.setTitle("Information");
					alertDialogBuilder
							.setMessage(
									"To keep using this button, just login for one-time only and select \"Show My Card\"")
							.setPositiveButton("OK", null);
					AlertDialog b = alertDialogBuilder.create();
					b.show();
				} else {
				    Intent intent = new Intent(getApplicationContext(), MilesActivity.class);
				    Bundle extras = new Bundle();
				    extras.putInt("groupPos", 0);
				    extras.putInt("index", 1);
				    extras.putInt("childPos", 1);
				    intent.putExtras(extras);
				    startActivity(intent);
				}
			}
		});

		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Both fields are trimmed, and the username is checked first: with both empty,
		        // only "Insert username" is shown.
		        String username = textNumber.getText().toString().trim();
		        String password = textPassword.getText().toString().trim();
		        if (username.length() > 0) {
		            if (password.length() > 0) {
		                login(username, password);
		            } else {
		                popUp("Insert password");
		            }
		        } else {
		            popUp("Insert username");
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
		
		textForgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ForgotPassword.class);
				startActivity(intent);
			}
		});

		layoutNavigation.removeAllViews();
		layoutNavigation.addView(view);

	}

	/**
	 * Without connectivity only a toast is shown. Otherwise this activity becomes LoginManager's
	 * progress callback, so startProgressBar and stopProgressBar drive the title-bar spinner.
	 * Success rebuilds the panel as the member menu, which also discards the login spinner;
	 * failure restores the login button. showLoadingLogin runs before login is started, so the
	 * loading state is set before any callback.
	 */
	private void login(String username, String password) {
		if (conn.isOnline()) {
			LoginManager loginManager = new LoginManager(ContentActivity.this);
			loginManager.setProgressBarCallback(ContentActivity.this);

			loginManager.setLoginListener(new LoginManager.LoginListener() {
				@Override
				public void onLoginSuccess(boolean isNewUser) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addListViewToSideMenu();
						}
					});
				}

				@Override
				public void onLoginFailed(String message) {
					hideLoadingLogin();
				}

			});
			showLoadingLogin();
			loginManager.login(username, password);
		} else {
			toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle claims the home item while its drawer indicator is enabled, so the home case
		// below finishes the activity only when the toggle did not handle the tap.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.msg_menu:
			Intent intent = new Intent(getApplicationContext(),
					MessageActivity.class);
			startActivity(intent);
			break;

		}
		// super runs for every item, including after finish.
		return super.onOptionsItemSelected(item);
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
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Posted to the UI thread so callers on any thread can use it. An empty string is replaced by
	 * the default login-failure message.
	 */
	public void toast(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String msg = s;
				if ("".equals(msg)) {
					msg = "Sorry, You fail to login, service not available now. Please try again";
				}
				Toast.makeText(getApplicationContext(), msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Also posted to the UI thread; the dialog is built on this activity, not on the application
	 * context, because a dialog needs an activity window.
	 */
	public void popUp(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						ContentActivity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(s).setPositiveButton("OK", null);

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
		});
	}

	/**
	 * The spinner and the login button swap places. INVISIBLE keeps the button's space in the
	 * layout, while the spinner is removed with GONE when hidden.
	 */
	private void showLoadingLogin() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		if (buttonLogin != null) {
			buttonLogin.setVisibility(View.INVISIBLE);
		}
	}

	private void hideLoadingLogin() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		if (buttonLogin != null) {
			buttonLogin.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ProgressBarCallback methods. They drive the title-bar spinner enabled in onCreate and can be
	 * called from any thread.
	 */
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(true);
			}
		});
	}

	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	/**
	 * Yes finishes the activity, No just closes the dialog. Exceptions from posting or building
	 * the dialog are swallowed without logging.
	 */
	public void confirm() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								ContentActivity.this);
						alertDialogBuilder.setTitle("Confirm");
						alertDialogBuilder
								.setMessage(
										"Are you sure you want to close the application? Please make sure you have finished your booking if there is any.")
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												ContentActivity.this.finish();
											}
										});

						alertDialogBuilder.setNegativeButton("No", null);
						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e1) {
		}
	}

	/**
	 * Only acts when some view has focus, using that view's window token.
	 */
	public void hideSoftKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Focus is requested first because showSoftInput acts on the focused view.
	 */
	public void showSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		view.requestFocus();
		inputMethodManager.showSoftInput(view, 0);
	}

	/**
	 * Finds the deepest fragment manager that still has entries on its back stack.
	 */
	private FragmentManager getLastFragmentManagerWithBack(FragmentManager fm) {
		FragmentManager fmLast = fm;

		// For each fragment whose child manager has back entries, recursion goes into that child,
		// and later fragments in the list override earlier ones. Example: the activity manager
		// holds the pager, whose child manager has 2 entries and no nested stacks. The loop sets
		// fmLast to the activity manager, the recursion returns the child manager itself, and that
		// child is returned.
		List<Fragment> fragments = fm.getFragments();
		for (Fragment f : fragments) {
			if (f != null && f.getChildFragmentManager() != null
					&& f.getChildFragmentManager().getBackStackEntryCount() > 0) {
				fmLast = f.getFragmentManager();
				FragmentManager fmChild = getLastFragmentManagerWithBack(f
						.getChildFragmentManager());
				if (fmChild != fmLast)
					fmLast = fmChild;
			}
		}
		return fmLast;
	}

	/**
	 * Pops one entry from the deepest stack that has any; with none left, the default back
	 * behaviour runs.
	 */
	public void onBackPressedFragment() {
		FragmentManager fm =  getLastFragmentManagerWithBack(getSupportFragmentManager());
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		Logger.log("count stack " + getSupportFragmentManager().getBackStackEntryCount());
		Logger.log("count child stack " + vpf.getChildFragmentManager().getBackStackEntryCount());
		// The session boolean "isFirst", true when unset, chooses a close-app confirmation instead
		// of fragment navigation.
		if(session.getSessionBoolean("isFirst", true)){
			showAlertCloseApp();
		}else{
			try {
				onBackPressedFragment();
			} catch (IllegalArgumentException e) {
			    e.printStackTrace();
			}
		}
	}

	/**
	 * Called from onBackPressed on the UI thread. Yes finishes the activity, No just dismisses the
	 * dialog.
	 */
	private void showAlertCloseApp() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContentActivity.this);
		alertDialogBuilder.setTitle("Garuda Indonesia");
		alertDialogBuilder
				.setMessage(
						"Do you want to close the application?"
								+ " "
								+ "Please make sure you have completed your booking.")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ContentActivity.this.finish();
							}
						});

		alertDialogBuilder.setNegativeButton("No", null);

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/** GCM Listener **/
	@Override
	public void onRegistrationSuccess(String registrationId) {
		// Both listener callbacks store the id the same way, in the session and in
		// registration_id.
		session.createSessionString("registration_id", registrationId);
		this.registration_id = registrationId;
	}

	@Override
	public void onRegistered(String registrationId) {
		session.createSessionString("registration_id", registrationId);
		this.registration_id = registrationId;
	}

	@Override
	protected void onPause() {
		// This and the following lifecycle overrides only log and call super.
		Logger.log("ContentActivity onPause");
		super.onPause();
	}
	
	@Override
	public void onDetachedFromWindow() {
		Logger.log("ContentActivity onDetachedFromWindow");
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onStart() {
		Logger.log("ContentActivity onStart");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.log("ContentActivity onStop");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is ignored, so any child activity that returns result code 100 moves
		// the pager back to its first page.
		Logger.log("onActivityResult=>" + resultCode);
		if(resultCode == 100){
			vpf.getmViewPager().setCurrentItem(0);
		}
	}

}
