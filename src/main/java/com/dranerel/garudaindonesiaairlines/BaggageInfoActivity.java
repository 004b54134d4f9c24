/*
 * Loads baggage information from a web service and shows a title, an HTML paragraph, an image and
 * a list of question and answer entries. onCreate binds the views and attaches an adapter over the
 * entry list, then calls getBaggageInfo. That method queues a GET request. Its callback parses the
 * JSON, queues a second request for the image through retrieveImage, and posts the text and
 * entries to the UI thread. Tapping a row flips that entry's shown flag and redraws the list. The
 * shared connection queue drives the progress bar through the ProgressBarCallback methods.
 */
package com.dranerel.garudaindonesiaairlines;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.adapter.BaggageInfoAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.HeaderBagaggeModel;
import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

import id.co.asyst.mobile.android.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.callback.RetrieveImageCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.view.ExpandableHeightListView;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ProgressBarCallback so the singleton ConnectionQueue can show and hide pbBaggageInfo
 * while requests run.
 */
public class BaggageInfoActivity extends ActionBarActivity implements ProgressBarCallback{
	
	private Connection conn;
	private ExpandableHeightListView elv;
	/**
	 * Passed to the adapter at creation. Entries are added and toggled only inside UI-thread
	 * runnables, and each change is followed by notifyDataSetChanged.
	 */
	private List<HeaderBagaggeModel> list;
	
	private ProgressBar pbBaggageInfo;
	private TypefaceTextView textBaggageInfo;
	private TypefaceTextView textBaggageInfoTitle;
	private ImageView ivBaggageInfo;
	
	private BaggageInfoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baggage_info);
		
		conn = new Connection(getApplicationContext());
		
		ivBaggageInfo = (ImageView) findViewById(R.id.ivBaggageInfo);
		pbBaggageInfo = (ProgressBar) findViewById(R.id.pbBaggageInfo);
		textBaggageInfo = (TypefaceTextView) findViewById(R.id.textBaggageInfo);
		textBaggageInfoTitle = (TypefaceTextView) findViewById(R.id.textBaggageInfoTitle);
		elv = (ExpandableHeightListView) findViewById(R.id.elv);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		list = new ArrayList<HeaderBagaggeModel>();
		
		adapter = new BaggageInfoAdapter(getApplicationContext(), list);
		
		elv.setAdapter(adapter);
		elv.setExpanded(true);
		elv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Click callbacks already arrive on the UI thread, so runOnUiThread runs this at
				// once rather than deferring it.
				runOnUiThread(new Runnable() {
					public void run() {
						// Flips the entry between shown and hidden, so a second tap on the same
						// row reverses the first.
						if (list.get(position).isShown()) {
							list.get(position).setShown(false);
						} else {
							list.get(position).setShown(true);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		
		getBaggageInfo();
		
	}
	
	/**
	 * Posting through runOnUiThread lets the network callbacks call this from whatever thread they
	 * run on.
	 */
	private void toast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	//Get baggage info
	private void getBaggageInfo(){
		// When offline, no request is queued at all, so the title, text and list stay empty and
		// only the toast appears.
		if(conn.isOnline()){

			try{
				ConnectionEntity ce = new ConnectionEntity(Connection.GET, "https://api.example:8443/info/1.0.0/BaggageInfo");
				ce.setHeaders(CommonCons.getHeader());
				
				ce.setCallback(new ConnectionQueueCallback() {
					
					@Override
					public void processResponse(int returnCode, byte[] response) {
						// A return code of -1 is treated as failure and ignored silently. Any
						// other code decodes the body with the platform default charset.
						if(returnCode != -1){
							String res = new String(response);
							Logger.log("bagage-info=>"+res);
							
							try{
								// Expects root.content-detail with title, top-paragraph and
								// imagepath, and root.faq.category as an array of objects that
								// each hold a faqentry. A missing object throws here; the catch
								// below prints it and shows a toast.
								JSONObject root = new JSONObject(res).getJSONObject("root");
								JSONObject content_detail = root.getJSONObject("content-detail");
								final String title = JSONHelper.getString(content_detail, "title");
								final String top_paragraph = JSONHelper.getString(content_detail, "top-paragraph");
								final String imagepath = JSONHelper.getString(content_detail, "imagepath");
								
								// The image request is queued before the faq section is read, so a
								// response without faq can still load the image even though the
								// text is never shown.
								retrieveImage(new RetrieveImageCallback() {
									
									@Override
									public void imageDownloaded(final Bitmap bitmap) {
										// A null bitmap, for example when decoding fails, leaves
										// the image view as it was.
										if(bitmap != null){
											synchronized (BaggageInfoActivity.this) {
												ByteArrayOutputStream baos = new ByteArrayOutputStream();
								                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
								                
								                runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														ivBaggageInfo.setImageBitmap(bitmap);
													}
												});
											}
										}
									}
								}, imagepath);
								
								// Declared final so the UI runnable below can read it after this
								// callback returns.
								final JSONArray category = root.getJSONObject("faq").getJSONArray("category");
								
								
								//Show data
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										textBaggageInfoTitle.setText(title);
										textBaggageInfo.setText(Html.fromHtml(top_paragraph));
										try {
											// Entries are appended in array order, with the
											// question as the row title and the answer as its
											// content. Two categories give two rows.
											for (int i = 0; i < category.length(); i++) {
												JSONObject jo = category.getJSONObject(i).getJSONObject("faqentry");
												String question = JSONHelper.getString(jo, "question");
												String answer = JSONHelper.getString(jo, "answer");
												
												HeaderBagaggeModel hbm = new HeaderBagaggeModel();
												hbm.setContent(answer);
												hbm.setTitle(question);
												list.add(hbm);
											}
										} catch (Exception e) {
											// stop at the first malformed entry, keep what was parsed
										}
										
										// Runs even when the loop stopped early, so any entries
										// parsed before the failure are still displayed.
										adapter.notifyDataSetChanged();
									}
								});
								
								
							}catch(Exception ex){
								ex.printStackTrace();
								toast("Unable to load baggage information. Please try again later");
							}
						}
					}
				});
				
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
		}else{
			toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	//Retrieve image
	private void retrieveImage(final RetrieveImageCallback callback, String fullpath){
		try{
			ConnectionEntity ce = new ConnectionEntity("GET", fullpath);
			Hashtable<String, String> headers = new Hashtable<String, String>();
			// Only Cache-Control is sent here, not the common headers used for the info request.
			headers.put("Cache-Control", "no-cache");
			ce.setHeaders(headers);
			
			ce.setCallback(new ConnectionQueueCallback() {
				
				@Override
				public void processResponse(int returnCode, byte[] response) {
					// On -1 the callback is never invoked, so the image view keeps its layout
					// default.
					if(returnCode != -1){
						Bitmap bitmap;
						// An empty body falls back to the bundled logo drawable, decoded with the
						// same banner options as a downloaded image.
						if(response.length == 0){
							bitmap = BitmapFactory.decodeResource(getResources(), 
									R.drawable.logo, BitmapUtils.getOptionsForBanner());
						}else{
							bitmap = BitmapFactory.decodeByteArray(response, 0, response.length, BitmapUtils.getOptionsForBanner());
						}
						callback.imageDownloaded(bitmap);
					}
				}
			});
			
			ConnectionQueue cq = ConnectionQueue.getInstance();
			// Set on the shared queue here, after the info request has already been queued in
			// getBaggageInfo.
			cq.setProgressBarCallback(this);
			cq.addConnection(ce);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//handle action item on top
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up closes this activity instead of navigating to a declared parent.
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
				pbBaggageInfo.setVisibility(View.VISIBLE);
				
			}
		});
	}

	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				pbBaggageInfo.setVisibility(View.GONE);
				
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		String screenName = getResources().getString(R.string.baggage_info);
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// Sets the screen-name parameter on the tracker, then sends an app-view hit each time the
		// activity becomes visible.
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
