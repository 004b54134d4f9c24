/*
 * Shows a text-and-image info screen whose content comes from a remote JSON document. onCreate
 * queues a GET, and the callback reads root.paragraph as HTML. If that HTML has an image, the
 * callback pulls out the path, queues a second request for the image and renders the rest of the
 * HTML into the text view. Both requests go through the shared ConnectionQueue singleton and
 * answer on callbacks, so every view change is posted with runOnUiThread. The progress bar is
 * hidden directly when there is no image, and otherwise through stopProgressBar, which
 * retrieveImage registers on the queue.
 */
package com.dranerel.garudaindonesiaairlines;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.callback.RetrieveImageCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONObject;

public class TravelingWithChildrenActivity extends ActionBarActivity implements ProgressBarCallback
{
	/**
	 * Created in onCreate and used only for the isOnline check in unreadMessage.
	 */
	private Connection conn; 
	private Session session;
	/**
	 * Holds the latest unread-message count, written by updateHotCount and by the MessagingService
	 * response.
	 */
	private int unseenCount = 0;
	/**
	 * Badge view for updateHotCount; while it is null the count is stored but nothing is drawn.
	 */
	private TextView ui_hot = null;
	private ImageView ivTravelInsurance;
	private ProgressBar pbTravelInsurance;
	private TypefaceTextView textTravelInsurance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_travel_insurance);

		conn = new Connection(getApplicationContext());
		session = new Session(getApplicationContext());
		
		ivTravelInsurance = (ImageView) findViewById(R.id.ivTravelInsurance);
		pbTravelInsurance = (ProgressBar) findViewById(R.id.pbTravelInsurance);
		textTravelInsurance = (TypefaceTextView) findViewById(R.id.textTravelInsurance);
		
		getSupportActionBar().setTitle("Travel Insurance");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		// Called last so that the views the callbacks write to are already bound.
		getTravelInsurance();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		this.finish();
	}
	
	private void getTravelInsurance()
	{
		try
		{
			// The request is only queued here, and nothing appears on screen until processResponse
			// runs.
			ConnectionEntity ce = new ConnectionEntity(Connection.GET, "https://api.example:8443/garuda-info/1.0.0/TravelWithChild");
			ce.setHeaders(CommonCons.getJSONHeader());
			ce.setCallback(new ConnectionQueueCallback()
			{
				@Override
				public void processResponse(int returnCode, byte[] response)
				{
					// When returnCode is -1 this callback does nothing, so the text stays empty
					// and it does not touch the progress bar.
					if(returnCode != -1)
					{
						String res = new String(response);
						
						try
						{
							JSONObject data = new JSONObject(res);
							
							// A missing "root" or "paragraph" key throws a JSONException, which
							// the catch below absorbs, leaving the screen empty.
							String paragraph = data.getJSONObject("root").getString("paragraph");
							
							if(paragraph.contains("img src"))
							{
								// "img src=\"" is 9 characters long, so pre lands on the first
								// character of the path. For "<p><img
								// src=\"a.jpg\"/></p><p>Hi</p>", pre is 13 and post is the closing
								// quote at 18, which gives "a.jpg".
								int pre = paragraph.indexOf("img src=\"") + 9;
								int post = paragraph.indexOf("\"", pre + 1);
								
								String imagepath = paragraph.substring(pre, post);
								
								// The image request is queued from inside this callback, so it
								// starts only after the text response has arrived.
								TravelingWithChildrenActivity.this.retrieveImage(new RetrieveImageCallback()
								{
									@Override
									public void imageDownloaded(final Bitmap bitmap)
									{
										// A null bitmap is ignored and the image view keeps
										// whatever it already shows.
										if(bitmap != null)
										{
											// The compress call writes the full-quality JPEG into
											// baos while holding the activity's monitor.
											synchronized(TravelingWithChildrenActivity.this)
											{
												ByteArrayOutputStream baos = new ByteArrayOutputStream();
												bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
												
												TravelingWithChildrenActivity.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														ivTravelInsurance.setImageBitmap(bitmap);
													}
												});
												
											}
										}
									}
								}, imagepath);
								
								// Drops everything up to and including the first "</p>". In the
								// example above only "<p>Hi</p>" is left, so the paragraph holding
								// the image is not rendered as text when it is the first one.
								pre = paragraph.indexOf("</p>") + 4;
								paragraph = paragraph.substring(pre, paragraph.length());
							}
							else
							{
								// Without an image there is no second request and no
								// stopProgressBar call, so the bar is hidden here instead.
								TravelingWithChildrenActivity.this.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										pbTravelInsurance.setVisibility(View.GONE);
									}
								});
							}
							
							// The Runnable needs an effectively final copy, because paragraph may
							// have been reassigned above.
							final String par = paragraph;
							
							TravelingWithChildrenActivity.this.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									textTravelInsurance.setText(Html.fromHtml(par));
								}
							});
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
			
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.addConnection(ce);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches fullpath through the shared queue and hands the decoded bitmap to callback; on
	 * returnCode -1 the callback is never called.
	 */
	private void retrieveImage(final RetrieveImageCallback callback, String fullpath)
	{
		try
		{
			ConnectionEntity ce = new ConnectionEntity("GET", fullpath);
			
			Hashtable<String, String> headers = new Hashtable<String, String>();
			// The no-cache header asks for a fresh copy instead of a cached one.
			headers.put("Cache-Control", "no-cache");
			
			ce.setHeaders(headers);
			ce.setCallback(new ConnectionQueueCallback()
			{
				@Override
				public void processResponse(int returnCode, byte[] response)
				{
					if(returnCode != -1)
					{
						Bitmap bitmap;
						// An empty body falls back to the bundled logo drawable. Otherwise the
						// bytes are decoded with the banner options, and BitmapFactory returns
						// null for bytes it cannot decode, which the callback then receives.
						if(response.length == 0)
						{
							bitmap = BitmapFactory.decodeResource(TravelingWithChildrenActivity.this.getResources(), R.drawable.logo, BitmapUtils.getOptionsForBanner());
						}
						else
						{
							bitmap = BitmapFactory.decodeByteArray(response, 0, response.length, BitmapUtils.getOptionsForBanner());
						}

						callback.imageDownloaded(bitmap);
					}
				}
			});
			
			ConnectionQueue cq = ConnectionQueue.getInstance();
			// This activity is set as the queue's progress callback before the request is added,
			// so stopProgressBar can hide the bar.
			cq.setProgressBarCallback(this);
			cq.addConnection(ce);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Always stores the count, but touches the badge only when ui_hot exists, and then on the UI
	 * thread.
	 */
	public void updateHotCount(final int new_hot_number)
	{ 
		unseenCount = new_hot_number; 

		if(ui_hot == null)
		{
			return;
		} 
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A count of 0 hides the badge and anything above 99 is capped in the label.
					// For example 5 shows "5" and 150 shows "99+".
					if(new_hot_number == 0)
						ui_hot.setVisibility(View.GONE);
					else
					{
						ui_hot.setVisibility(View.VISIBLE);
						if(new_hot_number > 99)
							ui_hot.setText("99+");
						else
							ui_hot.setText(Integer.toString(new_hot_number));
					}
				}
			});
		}
	}
	
	/**
	 * Does nothing when offline. Otherwise it builds a SOAP-style JSON request from an asset
	 * template and posts it to ask for the unread-message count.
	 */
	private void unreadMessage()
	{
		if(conn.isOnline())
		{
			try
			{
				// The template must contain
				// soapenv:Envelope/soapenv:Header/wsse:Security/wsse:UsernameToken, or a
				// getJSONObject call below throws and the catch ends the method.
				String content = Assets.readFromAssets(getApplicationContext(), "json/countUnseenMessage.json");
				
				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				
				// The session's ticketNumber, or "" when it is absent, becomes the wsse:Username
				// value.
				JSONObject wsseUsername = Payload.createJSON("$", session.getSessionString("ticketNumber", ""));
				// Each nested level is put back into its parent, from the innermost up to test,
				// before test is serialised as the request body.
				wsseUsernameToken.put("wsse:Username", wsseUsername);
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.example:8443/ffp-smile-default/1.0.0/MessagingService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback()
				{
					@Override
					public void processResponse(int returnCode, byte[] response)
					{
						if(returnCode != -1)
						{
							String res = new String(response);
							
							try
							{
								JSONObject data = new JSONObject(res);
								
								// A response carrying "faultcode" leaves unseenCount unchanged.
								if(!data.has("faultcode"))
								{
									JSONObject countUnseenMessageResponse = data.getJSONObject("countUnseenMessageResponse");
									// The count arrives as a string. A non-numeric value throws
									// NumberFormatException, which the catch below absorbs.
									unseenCount = Integer.parseInt(countUnseenMessageResponse.getString("unseenCount"));
									
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											// Invalidating the menu makes the framework rebuild it
											// so the new count can be drawn.
											invalidateOptionsMenu();
										}
									});
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				});
				
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Up navigation simply finishes this activity instead of starting the parent.
		case android.R.id.home:
			this.finish();
				break;

		case R.id.msg_menu:
			Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
		
		// Every item, handled or not, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Attaches itself to a view as both click and long-click listener. Subclasses supply onClick,
	 * and a long press shows hint in a toast placed near the view.
	 */
	abstract static class MyMenuItemStuffListener implements View.OnClickListener, View.OnLongClickListener
	{
		private String hint;
		private View view;

		MyMenuItemStuffListener(View view, String hint)
		{
			this.view = view;
			this.hint = hint;
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		abstract public void onClick(View v);

		@Override
		public boolean onLongClick(View v)
		{
			final int[] screenPos = new int[2];
			// origin is device display
			final Rect displayFrame = new Rect();
			
			view.getLocationOnScreen(screenPos);
			// includes translucent decor, e.g. status bar if visible at top of screen
			// and action bar if visible at bottom or overlay type
			view.getWindowVisibleDisplayFrame(displayFrame);

			final Context context = view.getContext();
			final int width = view.getWidth();
			final int height = view.getHeight();
			// The anchor's vertical centre in screen coordinates is compared against the visible
			// frame height to choose where the toast goes.
			final int midy = screenPos[1] + height / 2; // vertical middle of anchor view
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

			final Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);

			// The x offset is measured from the screen's right edge. With screenWidth 1080, x 900
			// and width 100, it is 1080 - 900 - 50 = 130, which puts the toast's right edge under
			// the view's centre.
			if(midy < displayFrame.height())
			{
				// show below the anchor, aligned to its horizontal middle from the right edge
				cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT, screenWidth - screenPos[0] - width / 2, height);
			}
			else
			{
				// show at the bottom, centered horizontally
				cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
			}

			cheatSheet.show();
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}

	@Override
	public void startProgressBar()
	{
		
	}

	/**
	 * Called back by the queue set in retrieveImage. It posts to the UI thread because the
	 * caller's thread is not known here.
	 */
	@Override
	public void stopProgressBar()
	{
		TravelingWithChildrenActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				pbTravelInsurance.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Reports a screen view to Google Analytics each time the activity starts, named by the
	 * traveling_with string resource.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		EasyTracker easyTracker = EasyTracker.getInstance(this);
		
		String screenName = this.getResources().getString(R.string.traveling_with);

		easyTracker.set(Fields.SCREEN_NAME, screenName); 
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
