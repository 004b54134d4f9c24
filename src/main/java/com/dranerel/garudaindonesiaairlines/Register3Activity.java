/*
 * Runs one step of a member sign-up form, where the user enters a login ID, password, two security
 * questions with answers, and accepts the terms. A JSON customer profile string arrives in the
 * intent extras; onCreate fills the fields from it and starts loading the question catalog, which
 * fills both spinners through one shared adapter. On submit, the inputs are checked in a fixed
 * order and merged into a fresh copy of that profile, and the server is asked whether the login ID
 * is free. Only if it is free does enrole post the profile, and success opens Register4Activity
 * with the new card number. Pressing Up instead returns the edited profile and spinner positions
 * as the activity result.
 */
package com.dranerel.garudaindonesiaairlines;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.dranerel.garudaindonesiaairlines.adapter.GASpinnerAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.manager.EnrollmentManager;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.SecurityQuestionModel;
import com.dranerel.garudaindonesiaairlines.validator.PasswordValidator;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.ConnectionManager;
import id.co.asyst.mobile.android.manager.listeners.ConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the shared ConnectionQueue as its progress callback, so startProgressBar and
 * stopProgressBar below serve both the catalog load and the enrollment post.
 */
public class Register3Activity extends ActionBarActivity implements
		ProgressBarCallback {

	private View rootView;
	private EditText etInetID, etPassword, etRePassword, etAnswer1, etAnswer2;
	private LinearLayout pbSubmit;
	private ProgressBar sq1ProgressBar, sq2ProgressBar;
	private Spinner sGarudaMember, sQuestion1, sQuestion2;
	private Button btnSubmit;
	private Connection conn;

	private JSONObject customerProfileCache;
	private TypefaceTextView textFurtherInfo, textMembership;
	private CheckBox cbTerm;
	private Bundle extras;
	/**
	 * Maps each question spinner to its slot in spinnerChoices: sQuestion1 uses index 0 and
	 * sQuestion2 uses index 1.
	 */
	private static final HashMap<String, Integer> spinnerMap = new HashMap<String,Integer>();
	
	static{
		//setup spinnerMap;
		spinnerMap.put("sQuestion1", 0);
		spinnerMap.put("sQuestion2", 1);
		
	}

	/**
	 * Backing list for both question spinners. Index 0 always holds a placeholder entry, so a
	 * selected position above 0 means a real question.
	 */
	private List<SecurityQuestionModel> questionList;
	/**
	 * Saved spinner positions, indexed through spinnerMap. A value of -1 means nothing was chosen,
	 * and -2 means the saved position was already applied after the catalog loaded.
	 */
	private ArrayList<Integer> spinnerChoices;
	private GASpinnerAdapter questionAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content view is set, which is why this
		// comes first in onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_3);
		getSupportActionBar().setTitle("Register to MemberMiles");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);

		conn = new Connection(getApplicationContext());

		etInetID = (EditText) findViewById(R.id.etInternetID);
		rootView = findViewById(R.id.root_view);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etRePassword = (EditText) findViewById(R.id.etConfirmPassword);
		etAnswer1 = (EditText) findViewById(R.id.etAnswer);
		etAnswer2 = (EditText) findViewById(R.id.etAnswer2);
		sQuestion1 = (Spinner) findViewById(R.id.spin_question);
		sQuestion2 = (Spinner) findViewById(R.id.spin_question_2);
		btnSubmit = (Button) findViewById(R.id.btnSubmitRegister);
		cbTerm = (CheckBox) findViewById(R.id.checkBoxTerm);

		textFurtherInfo = (TypefaceTextView) findViewById(R.id.textFurtherInfo);
		textMembership = (TypefaceTextView) findViewById(R.id.textGarudaMembership);
		pbSubmit = (LinearLayout) findViewById(R.id.pbSubmitRegister);
		sq1ProgressBar = (ProgressBar) findViewById(R.id.sq1_loadingbar);
		sq2ProgressBar = (ProgressBar) findViewById(R.id.sq2_loadingbar);

		textFurtherInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		textMembership.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		// Without extras there is no customer profile to edit or submit, so the screen closes at
		// once.
		extras = getIntent().getExtras();
		if (extras == null) {
			this.finish();
		} else {
			// fill Spinner and EditText
			 
			if (extras.getIntegerArrayList("spinner3") != null) {
				spinnerChoices = extras.getIntegerArrayList("spinner3");
			} 
			

			// The typeface is set to the default before the password masking is applied.
			etPassword.setTypeface(Typeface.DEFAULT);
			etPassword.setTransformationMethod(new PasswordTransformationMethod());

			etRePassword.setTypeface(Typeface.DEFAULT);
			etRePassword.setTransformationMethod(new PasswordTransformationMethod());

			questionList = new ArrayList<SecurityQuestionModel>();
			questionAdapter = new GASpinnerAdapter(getApplicationContext(),
					R.layout.simple_spinner_item, questionList);
			questionAdapter
					.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

			// Both spinners share one adapter over questionList, so a single notifyDataSetChanged
			// refreshes both.
			sQuestion1.setAdapter(questionAdapter);
			sQuestion2.setAdapter(questionAdapter);
			// The catalog loads asynchronously; saved spinner positions are applied in its
			// callback, not here.
			getEnrollmentData();

			// restore previously entered values from the customer profile
			try {
				// Profile fields are objects whose text sits under the "$" key, the same shape
				// that Payload.createJSON("$", value) produces when the profile is saved.
				JSONObject customerProfile = new JSONObject(
						extras.getString("customerProfile"));
				if (customerProfile.has("userName")) {
					etInetID.setText(customerProfile.getJSONObject("userName")
							.getString("$"));
				}
				if (customerProfile.has("answerSecurityQuestion")) {
					etAnswer1.setText(customerProfile.getJSONObject(
							"answerSecurityQuestion").getString("$"));
				}
				if (customerProfile.has("answerSecurityQuestion2")) {
					etAnswer2.setText(customerProfile.getJSONObject(
							"answerSecurityQuestion2").getString("$"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Checks the login ID when the field loses focus. The remote check runs only if
	 * EnrollmentManager.isUsernameAllowed accepts the name. Only an unavailable result produces
	 * feedback (a warning alert); an available name changes nothing on screen.
	 */
	private void validateUsername(String username) {
		EnrollmentManager enrollManager = new EnrollmentManager(
				Register3Activity.this);
		enrollManager.setConnectionListener(new ConnectionListener() {

			@Override
			public void onRequestComplete(ConnectionManager connectionBean,
					int connectivityFault, String result) {

				try {
					JSONObject usernameAvailable = new JSONObject(result);
					// A response that carries a faultcode is ignored here.
					if (!usernameAvailable.has("faultcode")) {
						boolean isUsernameAvailable = usernameAvailable
								.getJSONObject("usernameIsAvailableResponse")
								.getBoolean("usernameAvailable");
						if (!isUsernameAvailable) {
							showSubmitProgressBar(false);
							CommonCons
									.showWarningAlert(
											Register3Activity.this,
											getString(R.string.warning_username_exsist));
						}
					}

				} catch (JSONException e) {
					showSubmitProgressBar(false);
					e.printStackTrace();
				}
			}
		});
		if (EnrollmentManager.isUsernameAllowed(Register3Activity.this,
				username)) {
			enrollManager.isUsernameAlreadyExsist(username);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// These listeners are set again on every resume, replacing the earlier ones.
		etInetID.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateUsername(etInetID.getText().toString());
				}
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				
				String inetId = etInetID.getText().toString().trim();
				String password = etPassword.getText().toString().trim();
				String rePassword = etRePassword.getText().toString().trim();
				String answer1 = etAnswer1.getText().toString().trim();
				String answer2 = etAnswer2.getText().toString().trim();
				boolean term = cbTerm.isChecked();

				// The checks run in this order: ID present, ID allowed, password present, retype
				// present, the two match, length of at least 8, no spaces, PasswordValidator, both
				// questions chosen, questions different, both answers present, terms checked. Only
				// the first failing check shows a popUp. If isUsernameAllowed rejects the ID,
				// nothing further happens here.
				if (inetId.length() > 0) {
					if (EnrollmentManager.isUsernameAllowed(
							Register3Activity.this, inetId)) {
						if (password.length() > 0) {
							if (rePassword.length() > 0) {
								if (password.equals(rePassword)) {
									if (password.length() < 8) {
										popUp("Password at least 8 characters");
									} else if (password.contains(" ")) {
										popUp("Password must not contain white space");
									}else if(!PasswordValidator.validatePassword(password)){
										popUp("Password must consist of capital letters, number, and/or special character.");
									}else {
										// Position 0 is the "Security Question" placeholder that
										// getEnrollmentData inserts, so both positions must be
										// above 0.
										if (sQuestion1.getSelectedItemPosition() > 0
												&& sQuestion2
														.getSelectedItemPosition() > 0) {

											// Both spinners show the same list, so equal positions
											// mean the same question was picked twice.
											if (sQuestion1
													.getSelectedItemPosition() == sQuestion2
													.getSelectedItemPosition()) {
												popUp("Security Questions could not be the same");
											} else {
												if (answer1.length() > 0) {
													if (answer2.length() > 0) {
														if (term) {
															try {
																// The profile is parsed anew from the extras string
																// on every press, so the extras themselves are never
																// changed and each attempt starts from the received
																// profile.
																final JSONObject customerProfile = new JSONObject(
																		extras.getString("customerProfile"));
																customerProfile
																		.put("userName",
																				Payload.createJSON(
																						"$",
																						inetId));
																customerProfile
																		.put("password",
																				Payload.createJSON(
																						"$",
																						password));
																customerProfile
																		.put("repeatPassword",
																				Payload.createJSON(
																						"$",
																						rePassword));

																// The question's id, not its text, is what gets
																// submitted.
																customerProfile
																		.put("securityQuestion",
																				Payload.createJSON(
																						"$",
																						((SecurityQuestionModel) sQuestion1
																								.getSelectedItem())
																								.getId()));
																customerProfile
																		.put("answerSecurityQuestion",
																				Payload.createJSON(
																						"$",
																						answer1));

																customerProfile
																		.put("securityQuestion2",
																				Payload.createJSON(
																						"$",
																						((SecurityQuestionModel) sQuestion2
																								.getSelectedItem())
																								.getId()));
																customerProfile
																		.put("answerSecurityQuestion2",
																				Payload.createJSON(
																						"$",
																						answer2));

																// Shows the submit progress view in place of the
																// button and disables the button before the network
																// round trip.
																showSubmitProgressBar(true);
																startProgressBar();
																// Availability is checked again at submit time, and
																// enrole is called only when the server reports the
																// ID as available. Otherwise the progress state is
																// reset and a warning is shown.
																EnrollmentManager enrollManager = new EnrollmentManager(
																		Register3Activity.this);
																enrollManager
																		.setConnectionListener(new ConnectionListener() {

																			@Override
																			public void onRequestComplete(
																					ConnectionManager connectionBean,
																					int connectivityFault,
																					String result) {
																				try {
																					JSONObject usernameAvailable = new JSONObject(
																							result);
																					if (!usernameAvailable
																							.has("faultcode")) {
																						boolean isUsernameAvailable = usernameAvailable
																								.getJSONObject(
																										"usernameIsAvailableResponse")
																								.getBoolean(
																										"usernameAvailable");
																						if (isUsernameAvailable) {
																							enrole(customerProfile);
																						} else {
																							stopProgressBar();
																							showSubmitProgressBar(false);
																							CommonCons
																									.showWarningAlert(
																											Register3Activity.this,
																											getString(R.string.warning_username_exsist));
																						}
																					}

																				} catch (JSONException e) {
																					showSubmitProgressBar(false);
																					e.printStackTrace();
																				}
																			}
																		});
																enrollManager
																		.isUsernameAlreadyExsist(etInetID
																				.getText()
																				.toString());

															} catch (Exception e) {
																showSubmitProgressBar(false);
																e.printStackTrace();
															}

														} else {
															popUp("Check term");
														}
													} else {
														popUp("Fill answer 2");
													}
												} else {
													popUp("Fill answer 1");
												}
											}

										} else {
											popUp("Please select two different Security Questions");
										}

									}
								} else {
									popUp("Password dan re-type password mismatch");
								}
							} else {
								popUp("Fill re-type password");
							}
						} else {
							popUp("Fill password");
						}
					}

				} else {
					popUp("Username can't be null");
				}
			}

		});
	}

	/**
	 * Posts the finished profile for enrollment, but only when the connection reports online;
	 * otherwise it restores the button and shows a popUp.
	 */
	private void enrole(JSONObject customerProfile) {
		if (conn.isOnline()) {
			try {
				// The request body is a template read from assets. The profile is inserted under
				// soapenv:Envelope, soapenv:Body, enr:enrollMember, customerProfile.
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/enrole_member.json");
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject enrollMember = soapenvBody.getJSONObject("enr:enrollMember");
				enrollMember.put("customerProfile", customerProfile);

				soapenvBody.put("enr:enrollMember", enrollMember);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				test.put("soapenv:Envelope", soapenvEnvelope);

				// replaceAll("\\+", "") removes every plus character from the whole serialized
				// request, field values included.
				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://mobile-api.example:8443/ffp-smile-default/1.0.0/EnrollmentService",
						test.toString().replaceAll("\\+", ""));

				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new me.architania.archlib.callback.ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode, byte[] response) {

						// A return code of -1 is treated as a connection failure. The toast and
						// the button reset are posted to the UI thread.
						if (returnCode == -1) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									toast("Connection Problem");
									showSubmitProgressBar(false);
								}

							});

						} else {
							String res = new String(response);
							Logger.log(res);
							try {

								JSONObject enrollmentResult = new JSONObject(
										res)
										.getJSONObject("enrollMemberResponse")
										.getJSONObject("enrollmentResult");
								// Status "00" counts as success; every other status goes to the
								// error branch.
								if (enrollmentResult.getString("status")
										.equals("00")) {
									// The card number is read from
									// enrollmentResult.customerProfile.customerInfo and passed on
									// as the cardNumber extra.
									String cardNumber = JSONHelper
											.getString(
													enrollmentResult
															.getJSONObject("customerProfile")
															.getJSONObject(
																	"customerInfo"),
													"cardNumber");
									Bundle extras = new Bundle();
									extras.putString("cardNumber", cardNumber);
									Intent intent = new Intent(
											getApplicationContext(),
											Register4Activity.class);
									intent.putExtras(extras);
									// These flags start Register4Activity in a cleared task, so
									// Back cannot return to the sign-up screens.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);

								} else {
									// The message starts with a fixed header, then adds the
									// resultMessages descriptions, or else the message field, or
									// else a fixed text for the status. For example, status "11"
									// with neither field gives "Registration failed.\nThere is
									// duplication in our system".
									final StringBuilder errMessage = new StringBuilder();

									errMessage.append("Registration failed.\n");

									if (enrollmentResult.has("resultMessages")) {

										// resultMessages is either a single object or an array
										try {

											// If resultMessages is an array, getJSONObject throws,
											// and the catch below reads it as an array instead,
											// one description per line.
											final JSONObject resultMessages = enrollmentResult
													.getJSONObject("resultMessages");
											if (resultMessages
													.has("description")) {
												errMessage.append(""
														+ resultMessages
																.getString("description")
														+ "\n");
											}

										} catch (JSONException e) {
											final JSONArray resultMessages = enrollmentResult
													.getJSONArray("resultMessages");

											for (int i = 0; i < resultMessages
													.length(); i++) {
												if (resultMessages
														.getJSONObject(i)
														.has("description"))
													errMessage
															.append(""
																	+ resultMessages
																			.getJSONObject(
																					i)
																			.getString(
																					"description")
																	+ "\n");
											}
										}

									} else if (enrollmentResult
											.has("message")) {
										final String message = JSONHelper
												.getString(enrollmentResult,
														"message");
										errMessage.append(message);
									} else if (enrollmentResult.getString(
											"status").equals("11")) {
										errMessage
												.append("There is duplication in our system");
									} else if (enrollmentResult.getString(
											"status").equals("01")) {
										errMessage.append("Incomplete");
									} else if (enrollmentResult.getString(
											"status").equals("99")) {
										errMessage.append("Error");
									} else if (enrollmentResult.getString(
											"status").equals("10")) {
										errMessage
												.append("Account already enrolled");
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showSubmitProgressBar(false);
											popUp(errMessage.toString());
										}
									});

								}

							} catch (JSONException e) {
								showSubmitProgressBar(false);
								e.printStackTrace();
							}

						}

					}

				});

				// The queue is a shared singleton; registering this activity makes its progress
				// methods follow the request.
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);

			} catch (Exception e) {
				showSubmitProgressBar(false);
				e.printStackTrace();
			}
		} else {
			showSubmitProgressBar(false);
			popUp("This device is not connect to the internet. Please check your internet connectivity");
		}
	}

	/**
	 * Posts to the UI thread, so network callbacks can call it directly. The dialog has one OK
	 * button that just closes it.
	 */
	private void popUp(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						Register3Activity.this);
				alertDialogBuilder.setTitle("Information");
				alertDialogBuilder.setMessage(message).setPositiveButton("OK",
						null);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Up navigation copies the current inputs into a fresh copy of the received profile, records
	 * the question positions, and returns both to the caller with result code 1. finish runs even
	 * if building the result fails, in which case no result is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			String inetId = etInetID.getText().toString().trim();
			String password = etPassword.getText().toString().trim();
			String rePassword = etRePassword.getText().toString();
			String answer1 = etAnswer1.getText().toString().trim();
			String answer2 = etAnswer2.getText().toString().trim();
			boolean term = cbTerm.isChecked();
			try {
				JSONObject customerProfile = new JSONObject(
						extras.getString("customerProfile"));
				customerProfile.put("userName", Payload.createJSON("$", inetId));
				customerProfile.put("password",
						Payload.createJSON("$", password));
				customerProfile.put("repeatPassword",
						Payload.createJSON("$", rePassword));
				// The positions are rebuilt as [-1, -1], and each slot takes its spinner's
				// position only when that position is above 0. For example, question 1 at position
				// 3 with question 2 unset gives [3, -1].
				spinnerChoices = new ArrayList<Integer>();
				for(int i =0;i<2;i++){
					spinnerChoices.add(-1);
				}
				String temp = "";
				if(sQuestion1.getSelectedItemPosition()>0){
					spinnerChoices.set(spinnerMap.get("sQuestion1"), sQuestion1.getSelectedItemPosition());
					temp = sQuestion1.getSelectedItem().toString();
				}
				// Unlike submit, this stores the selected item's string form, or an empty string
				// when only the placeholder is selected.
				customerProfile.put("securityQuestion",
						Payload.createJSON("$", temp));
				customerProfile.put("answerSecurityQuestion",
						Payload.createJSON("$", answer1));
				
				temp = "";
				if(sQuestion2.getSelectedItemPosition()>0){
					spinnerChoices.set(spinnerMap.get("sQuestion2"), sQuestion2.getSelectedItemPosition());
					temp = sQuestion2.getSelectedItem().toString();
				}
				customerProfile.put("securityQuestion2",
						Payload.createJSON("$", temp));
				customerProfile.put("answerSecurityQuestion2",
						Payload.createJSON("$", answer2));
				
				Intent i = new Intent(this, Register2Activity.class);
				Logger.log("Activity3 customerProfile updated");
				i.putExtra("customerProfile", customerProfile.toString());
				i.putExtra("spinner3", spinnerChoices);
				setResult(1, i);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the security question catalog. The "#method" placeholder in the asset template is
	 * replaced with getEnrollmentCatalogData before the post. If the device is offline, only a
	 * popUp is shown.
	 */
	private void getEnrollmentData() {
		if (conn.isOnline()) {
			try {
				String content = Assets.readFromAssets(getApplicationContext(),
						"json/enrolmentService.json");
				content = content.replace("#method",
						"getEnrollmentCatalogData");

				ConnectionEntity ce = new ConnectionEntity(
						Connection.POST,
						"https://mobile-api.example:8443/ffp-smile-default/1.0.0/EnrollmentService",
						content);

				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new me.architania.archlib.callback.ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) {

						if (returnCode != -1) {
							String res = new String(response);

							try {
								JSONArray listSecurityQuestion = new JSONObject(
										res)
										.getJSONObject(
												"getEnrollmentCatalogDataResponse")
										.getJSONObject("enrollmentCatalogData")
										.getJSONArray("listSecurityQuestion");
								// The list is cleared and the placeholder is added first, so
								// server question i ends up at spinner position i + 1.
								questionList.clear();
								SecurityQuestionModel tempsqm = new SecurityQuestionModel();
								tempsqm.setQuestionEN("Security Question");
								questionList.add(tempsqm);
								for (int i = 0; i < listSecurityQuestion
										.length(); i++) {
									JSONObject obj = listSecurityQuestion
											.getJSONObject(i);
									SecurityQuestionModel sqm = new SecurityQuestionModel();
									sqm.setId(obj.getString("id"));
									sqm.setQuestionEN(obj
											.getString("questionEN"));
									sqm.setQuestionID(obj
											.getString("questionID"));
									questionList.add(sqm);
								}
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										questionAdapter.notifyDataSetChanged();
										// Saved positions above 0 are applied and then set to -2,
										// so a later catalog reload does not select them again.
										// For example, [3, -1] selects position 3 in sQuestion1
										// and becomes [-2, -1], while sQuestion2 is left alone.
										if (spinnerChoices!=null&&!spinnerChoices
												.isEmpty()) {
											int position = spinnerChoices.get(spinnerMap.get("sQuestion1"));
											if(position>0){
												sQuestion1.setSelection(spinnerChoices.get(spinnerMap.get("sQuestion1")));
												spinnerChoices.set(spinnerMap.get("sQuestion1"), -2);
											}
											position = spinnerChoices.get(spinnerMap.get("sQuestion2"));
											if(position>0){
												sQuestion2.setSelection(spinnerChoices.get(spinnerMap.get("sQuestion2")));
												spinnerChoices.set(spinnerMap.get("sQuestion2"), -2);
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

				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.setProgressBarCallback(this);
				cq.addConnection(ce);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			popUp("This device is not connect to the internet. Please check your internet connectivity");

		}

	}

	private void toast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Shows both question loading bars and the title-bar indicator and disables submit. Submit
	 * also calls this directly, and stopProgressBar undoes each step.
	 */
	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sq1ProgressBar.setVisibility(View.VISIBLE);
				sq2ProgressBar.setVisibility(View.VISIBLE);
				setProgressBarIndeterminateVisibility(true);
				btnSubmit.setEnabled(false);
			}
		});
	}

	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sq1ProgressBar.setVisibility(View.GONE);
				sq2ProgressBar.setVisibility(View.GONE);
				setProgressBarIndeterminateVisibility(false);
				btnSubmit.setEnabled(true);
			}
		});
	}

	/**
	 * Swaps the submit button for its progress view, or back again. Unlike popUp, toast and the
	 * progress callbacks, it changes the views directly without posting to the UI thread.
	 */
	public void showSubmitProgressBar(boolean show) {
		if (show) {
			pbSubmit.setVisibility(View.VISIBLE);
			btnSubmit.setVisibility(View.INVISIBLE);
		} else {
			pbSubmit.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.VISIBLE);
		}
	}

}
