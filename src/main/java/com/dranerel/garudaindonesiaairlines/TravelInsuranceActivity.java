package com.dranerel.garudaindonesiaairlines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.adapter.BaggageInfoAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.HeaderBagaggeModel;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.callback.RetrieveImageCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.ExpandableHeightListView;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelInsuranceActivity extends ActionBarActivity implements
		ProgressBarCallback {

	// --------------
	// classes
	// --------------
	private Connection conn;
	private Cache cache;
	private Session session;
	
	// --------------
	// variables
	// --------------
	private boolean isLoaded = false;
	private int unseenCount = 0;
	
	private String[] categories;
	private BaggageInfoAdapter adapter;
	HashMap<String, List<HeaderBagaggeModel>> data;

	// ----------------
	// ui elements
	// ----------------
	private TextView ui_hot = null;
	private ImageView ivTravelInsurance;
	private ProgressBar pbTravelInsurance;
	private TypefaceTextView textTravelInsurance;
	private Spinner spinCat;
	private ExpandableHeightListView elv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_insurance);

		conn = new Connection(getApplicationContext());
		cache = new Cache(getApplicationContext());
		session = new Session(getApplicationContext());

		ivTravelInsurance = (ImageView) findViewById(R.id.ivTravelInsurance);
		pbTravelInsurance = (ProgressBar) findViewById(R.id.pbTravelInsurance);
		textTravelInsurance = (TypefaceTextView) findViewById(R.id.textTravelInsurance);

		spinCat = (Spinner) findViewById(R.id.spin_category);
		elv = (ExpandableHeightListView) findViewById(R.id.elv);
		elv.setExpanded(true);

		categories = new String[] {};
		data = new HashMap<String, List<HeaderBagaggeModel>>();
		adapter = new BaggageInfoAdapter(getApplicationContext(),
				new ArrayList<HeaderBagaggeModel>());

		getSupportActionBar().setTitle("Travel Insurance");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);

		getTravelInsurance();
	}
	
	private void readFromCache() {
		try {
			String cacheString = cache.getCache(Cache.TRAVEL_INSURANCE_CODE);
			Bitmap bitmap = cache.getImageCache(Cache.TRAVEL_INSURANCE_CODE);
			if (bitmap != null) {
				ivTravelInsurance.setImageBitmap(bitmap);
			}
			isLoaded = true;
			stopProgressBar();
			
			JSONObject obj = new JSONObject(cacheString);
			JSONObject root = obj.getJSONObject("root");
			JSONObject faq = root.getJSONObject("faq");
			JSONArray category = faq.getJSONArray("category");
			categories = new String[category.length()];
			for (int i = 0; i < category.length(); i++) {
				JSONObject jobj = category.getJSONObject(i);
				final String cat_name = JSONHelper.getString(jobj, "cat_name");
				categories[i] = cat_name;
				JSONArray faqentry = jobj.getJSONArray("faqentry");
				List<HeaderBagaggeModel> faqModels = new ArrayList<HeaderBagaggeModel>();
				for (int j = 0; j < faqentry.length(); j++) {
					JSONObject jo = faqentry.getJSONObject(j);
					HeaderBagaggeModel faqModel = new HeaderBagaggeModel();
					faqModel.setTitle(JSONHelper.getString(jo, "question"));
					faqModel.setContent(JSONHelper.getString(jo, "answer"));
					faqModels.add(faqModel);
				}
				data.put(cat_name, faqModels);
			}
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ArrayAdapter<String> adapterT = new ArrayAdapter<String>(
							getApplicationContext(),
							R.layout.simple_spinner_item, categories);
					adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					spinCat.setAdapter(adapterT);
					spinCat.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(
								AdapterView<?> parent, View view,
								final int selectedPosition, long id) {
							adapter = new BaggageInfoAdapter(
									getApplicationContext(), data
											.get(categories[selectedPosition]));
							elv.setAdapter(adapter);
							elv.setOnItemClickListener(new OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> parent,
										View view,
										final int itemPosition, long id) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											if (data.get(
													categories[selectedPosition]).get(itemPosition).isShown()) {
												data.get(
														categories[selectedPosition]).get(itemPosition).setShown(false);
											} else {
												data.get(
														categories[selectedPosition]).get(itemPosition).setShown(true);
											}
											adapter.notifyDataSetChanged();
										}
									});
								}
							});
						}

						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {
						}
					});
					adapter = new BaggageInfoAdapter(
							getApplicationContext(),
							data.get(categories[0]));
					elv.setAdapter(adapter);
					elv.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, final int itemPosition, long id) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (data.get(categories[0])
											.get(itemPosition).isShown()) {
										data.get(categories[0])
												.get(itemPosition)
												.setShown(false);
									} else {
										data.get(categories[0])
												.get(itemPosition)
												.setShown(true);
									}
									adapter.notifyDataSetChanged();
								}
							});
						}
					});
				}
			});
			if (bitmap == null) {
				JSONObject contentDetail = root
						.getJSONObject("content-detail");
				String imagePath = JSONHelper.getString(contentDetail,
						"imagepath");
				retrieveImage(new RetrieveImageCallback() {
					@Override
					public void imageDownloaded(Bitmap bitmap) {
						if (bitmap != null) {
							synchronized (TravelInsuranceActivity.this) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.JPEG,
										100, baos);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											cache.writeImageCache(Cache.TRAVEL_INSURANCE_CODE, bitmap);
										} catch (IOException e) {
											e.printStackTrace();
										}
										ivTravelInsurance
												.setImageBitmap(bitmap);
									}
								});
							}
						}
					}
				}, imagePath);
			}
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					pbTravelInsurance.setVisibility(View.GONE);
				}
			});

			isLoaded = true;
		} catch(Exception e) {
			getTravelInsurance();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pbTravelInsurance.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pbTravelInsurance.setVisibility(View.GONE);
			}
		});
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

	private void getTravelInsurance() {
		if (conn.isOnline()) {
			try {
				ConnectionEntity ce = new ConnectionEntity(Connection.GET,
						"https://api.example:8443/garuda-info/1.0.0/TravelInsurance");
				ce.setHeaders(CommonCons.getJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode, byte[] response) {
						if (returnCode != -1) {
							String res = new String(response);
							Log.d("TRAVEL_INSURANCE", "MainBanner => " + res);
							try {
								JSONObject obj = new JSONObject(res);
								JSONObject root = obj.getJSONObject("root");
								JSONObject faq = root.getJSONObject("faq");
								JSONArray category = faq
										.getJSONArray("category");
								categories = new String[category.length()];
								for (int i = 0; i < category.length(); i++) {
									JSONObject jobj = category.getJSONObject(i);
									final String cat_name = JSONHelper
											.getString(jobj, "cat_name");
									categories[i] = cat_name;
									JSONArray faqentry = jobj
											.getJSONArray("faqentry");
									List<HeaderBagaggeModel> faqModels = new ArrayList<HeaderBagaggeModel>();
									for (int j = 0; j < faqentry.length(); j++) {
										JSONObject jo = faqentry
												.getJSONObject(j);
										HeaderBagaggeModel faqModel = new HeaderBagaggeModel();
										faqModel.setTitle(JSONHelper.getString(
												jo, "question"));
										faqModel.setContent(JSONHelper
												.getString(jo, "answer"));
										faqModels.add(faqModel);
									}
									data.put(cat_name, faqModels);
								}
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										ArrayAdapter<String> adapterT = new ArrayAdapter<String>(
												getApplicationContext(),
												R.layout.simple_spinner_item,
												categories);
										adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
										spinCat.setAdapter(adapterT);
										spinCat.setOnItemSelectedListener(new OnItemSelectedListener() {

											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view,
													final int selectedPosition,
													long id) {
												adapter = new BaggageInfoAdapter(
														getApplicationContext(),
														data.get(categories[selectedPosition]));
												elv.setAdapter(adapter);
												elv.setOnItemClickListener(new OnItemClickListener() {

													@Override
													public void onItemClick(
															AdapterView<?> parent,
															View view,
															final int itemPosition,
															long id) {
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																if (data.get(
																		categories[selectedPosition])
																		.get(itemPosition)
																		.isShown()) {
																	data.get(
																			categories[selectedPosition])
																			.get(itemPosition)
																			.setShown(
																					false);
																} else {
																	data.get(
																			categories[selectedPosition])
																			.get(itemPosition)
																			.setShown(
																					true);
																}
																adapter.notifyDataSetChanged();
															}
														});
													}
												});
											}

											@Override
											public void onNothingSelected(
													AdapterView<?> parent) {
											}
										});
										adapter = new BaggageInfoAdapter(
												getApplicationContext(),
												data.get(categories[0]));
										elv.setAdapter(adapter);
										elv.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view,
													final int itemPosition,
													long id) {
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														if (data.get(
																categories[0])
																.get(itemPosition)
																.isShown()) {
															data.get(
																	categories[0])
																	.get(itemPosition)
																	.setShown(
																			false);
														} else {
															data.get(
																	categories[0])
																	.get(itemPosition)
																	.setShown(
																			true);
														}
														adapter.notifyDataSetChanged();
													}
												});
											}
										});
									}
								});
								JSONObject contentDetail = root
										.getJSONObject("content-detail");
								String imagePath = JSONHelper.getString(
										contentDetail, "imagepath");
								retrieveImage(new RetrieveImageCallback() {
									@Override
									public void imageDownloaded(Bitmap bitmap) {
										if (bitmap != null) {
											synchronized (TravelInsuranceActivity.this) {
												ByteArrayOutputStream baos = new ByteArrayOutputStream();
												bitmap.compress(
														Bitmap.CompressFormat.JPEG,
														100, baos);
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														ivTravelInsurance
																.setImageBitmap(bitmap);
													}
												});
											}
										}
									}
								}, imagePath);
								
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										pbTravelInsurance.setVisibility(View.GONE);
									}
								});

								isLoaded = true;
							} catch (Exception e) {
								e.printStackTrace();
								toast("Connection Problem");
							}
						}
					}
				});
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}

	private void retrieveImage(final RetrieveImageCallback callback,
			String fullpath) {
		try {
			ConnectionEntity ce = new ConnectionEntity("GET", fullpath);
			Hashtable<String, String> headers = new Hashtable<String, String>();
			headers.put("Cache-Control", "no-cache");
			ce.setHeaders(headers);
			ce.setCallback(new ConnectionQueueCallback() {

				@Override
				public void processResponse(int returnCode, byte[] response) {
					if (returnCode != -1) {
						Bitmap bitmap;
						if (response.length == 0) {
							bitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.logo,
									BitmapUtils.getOptionsForBanner());
						} else {
							bitmap = BitmapFactory.decodeByteArray(response, 0,
									response.length,
									BitmapUtils.getOptionsForBanner());
						}

						callback.imageDownloaded(bitmap);
					}
				}
			});
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(this);
			cq.addConnection(ce);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public void updateHotCount(final int new_hot_number) {
		this.unseenCount = new_hot_number;
		if (null == ui_hot)
			return;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (new_hot_number == 0) {
					ui_hot.setVisibility(View.GONE);
				} else {
					ui_hot.setVisibility(View.VISIBLE);
					if (new_hot_number > 99)
						ui_hot.setText("99+");
					else
						ui_hot.setText(Integer.toString(new_hot_number));
				}
			}
		});
	}

	private void unreadMessage() {
		if (!conn.isOnline()) {
			return;
		}
		try {
			String content = Assets.readFromAssets(getApplicationContext(),
					"json/countUnseenMessage.json");
			JSONObject test = new JSONObject(content);
			JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
			JSONObject soapenvHeader = soapenvEnvelope
					.getJSONObject("soapenv:Header");
			JSONObject wsseSecurity = soapenvHeader
					.getJSONObject("wsse:Security");
			JSONObject wsseUsernameToken = wsseSecurity
					.getJSONObject("wsse:UsernameToken");

			wsseUsernameToken.put(
					"wsse:Username",
					Payload.createJSON("$", session.getSessionString(
							"ticketNumber", "")));
			wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
			soapenvHeader.put("wsse:Security", wsseSecurity);
			soapenvEnvelope.put("soapenv:Header", soapenvHeader);
			test.put("soapenv:Envelope", soapenvEnvelope);
			ConnectionEntity ce = new ConnectionEntity(
					Connection.POST,
					"https://api.example:8443/ffp-smile-default/1.0.0/MessagingService",
					test.toString());
			ce.setHeaders(CommonCons.getBadgerJSONHeader());

			ce.setCallback(new ConnectionQueueCallback() {

				@SuppressLint("NewApi")
				@Override
				public void processResponse(int returnCode, byte[] response) {
					if (returnCode == -1) {
						return;
					}

					String res = new String(response);
					try {
						JSONObject data = new JSONObject(res);
						if (!data.has("faultcode")) {
							JSONObject countUnseenMessageResponse = data
									.getJSONObject("countUnseenMessageResponse");
							unseenCount = Integer
									.parseInt(countUnseenMessageResponse
											.getString("unseenCount"));

							runOnUiThread(new Runnable() {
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
			});

			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.addConnection(ce);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.msg_menu: {
			Intent intent = new Intent(getApplicationContext(),
					MessageActivity.class);
			startActivity(intent);
			break;
		}
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	abstract static class MyMenuItemStuffListener implements
			OnClickListener, OnLongClickListener {
		private String hint;
		private View view;

		MyMenuItemStuffListener(View view, String hint) {
			this.view = view;
			this.hint = hint;
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		abstract public void onClick(View v);

		@Override
		public boolean onLongClick(View v) {
			final int[] screenPos = new int[2]; // origin is device display origin
			final Rect displayFrame = new Rect();
			view.getLocationOnScreen(screenPos);
			view.getWindowVisibleDisplayFrame(displayFrame);

			final Context context = view.getContext();
			final int viewWidth = view.getWidth();
			final int viewHeight = view.getHeight();
			final int viewCenterY = screenPos[1] + viewHeight / 2;
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

			Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);

			if (viewCenterY < displayFrame.height()) {
				// Show along the top; follow action buttons
				cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT,
						screenWidth - screenPos[0] - viewWidth / 2, viewHeight);
			} else {
				// Show along the bottom center
				cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
						0, viewHeight);
			}
			cheatSheet.show();
			return true;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		String screenName = getResources().getString(R.string.travel_insurance);
		EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.set(Fields.SCREEN_NAME, screenName);
        easyTracker.send(MapBuilder.createAppView().build());
	}
}
