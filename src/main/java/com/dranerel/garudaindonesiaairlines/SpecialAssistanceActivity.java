/*
 * Special assistance information page (MoreFragment row 2), a sibling of the children and
 * insurance pages: a GET returns root.paragraph as HTML; the path of its first image is fetched
 * and shown above the rest of the text. The reply and the image are kept in cache slot 12, which
 * is what the page shows when the device is offline.
 */
package com.dranerel.garudaindonesiaairlines;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

import java.io.IOException;
import java.util.Hashtable;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.ProgressBarCallback;
import me.architania.archlib.callback.RetrieveImageCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONObject;

/**
 * Acts as the shared queue's ProgressBarCallback for both of its requests, the text GET and the
 * image GET. Each request sets this activity as the callback before it is queued.
 */
public class SpecialAssistanceActivity extends ActionBarActivity implements ProgressBarCallback
{
	private Connection conn;
	private Cache cache;
	private ImageView ivSpecialAssistance;
	private ProgressBar pbSpecialAssistance;
	private TypefaceTextView textSpecialAssistance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_assistance);
		
		conn = new Connection(getApplicationContext());
		cache = new Cache(getApplicationContext());
		
		ivSpecialAssistance = (ImageView) findViewById(R.id.ivSpecialAssistance);
		pbSpecialAssistance = (ProgressBar) findViewById(R.id.pbSpecialAssistance);
		textSpecialAssistance = (TypefaceTextView) findViewById(R.id.textSpecialAssistance);
		
		getSupportActionBar().setTitle("Special Assistance");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
		
		// Offline there is no request, so readFromCache hides the bar itself.
		if(conn.isOnline())
		{
			getSpecialAssistance();
		}
		else
		{
			readFromCache();
		}
	}
	
	/**
	 * Offline path: the last reply and image written by getSpecialAssistance, if any.
	 */
	private void readFromCache()
	{
		pbSpecialAssistance.setVisibility(View.GONE);
		try
		{
			// A missing slot or bad JSON throws and ends in the offline toast. The image slot is
			// read only after the text has parsed.
			String paragraph = new JSONObject(cache.getCache(Cache.SPECIAL_ASSISTANCE_CODE)).getJSONObject("root").getString("paragraph");
			Bitmap bitmap = cache.getImageCache(Cache.SPECIAL_ASSISTANCE_CODE);
			// With no cached image, the ImageView keeps whatever the layout gives it.
			if(bitmap != null)
			{
				ivSpecialAssistance.setImageBitmap(bitmap);
			}
			textSpecialAssistance.setText(Html.fromHtml(textOf(paragraph)));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			toast("This device is not connect to the internet. Please check your internet connectivity");
		}
	}
	
	/**
	 * The paragraph without the leading paragraph that holds the image, as the children page
	 * shows it.
	 */
	private String textOf(String paragraph)
	{
		// Cuts everything up to and including the first "</p>", whose length is the 4 added. For
		// example, "<p><img src=\"a.png\"/></p><p>Hi</p>" becomes "<p>Hi</p>". Without any "</p>",
		// indexOf gives -1 and the cut starts at index 3.
		if(paragraph.contains("img src"))
		{
			return paragraph.substring(paragraph.indexOf("</p>") + 4);
		}
		return paragraph;
	}
	
	private void getSpecialAssistance()
	{
		try
		{
			ConnectionEntity ce = new ConnectionEntity(Connection.GET, "https://api.example:8443/garuda-info/1.0.0/SpecialAssistance");
			ce.setHeaders(CommonCons.getJSONHeader());
			ce.setCallback(new ConnectionQueueCallback()
			{
				@Override
				public void processResponse(int returnCode, byte[] response)
				{
					// -1 marks a failed request, so nothing is parsed or cached.
					if(returnCode == -1)
					{
						toast("Connection Problem");
						return;
					}
					String res = new String(response);
					try
					{
						String paragraph = new JSONObject(res).getJSONObject("root").getString("paragraph");
						// The reply is cached once its paragraph has parsed, before the image is
						// fetched. If the image request then fails, the offline page shows the
						// text without an image.
						cache.writeCache(Cache.SPECIAL_ASSISTANCE_CODE, res);
						
						if(paragraph.contains("img src"))
						{
							// 9 is the length of img src=\", so pre points at the path's first
							// character, and post is the next quote after it. In <img
							// src=\"x.png\"> the substring is x.png. Searching from pre + 1 means
							// the path taken is at least one character long.
							int pre = paragraph.indexOf("img src=\"") + 9;
							int post = paragraph.indexOf("\"", pre + 1);
							retrieveImage(new RetrieveImageCallback()
							{
								@Override
								public void imageDownloaded(final Bitmap bitmap)
								{
									// A null bitmap, such as one from undecodable data, is neither
									// cached nor shown.
									if(bitmap != null)
									{
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												try
												{
													// A failed image write is only printed; the bitmap
													// is still shown below.
													cache.writeImageCache(Cache.SPECIAL_ASSISTANCE_CODE, bitmap);
												}
												catch(IOException e)
												{
													e.printStackTrace();
												}
												ivSpecialAssistance.setImageBitmap(bitmap);
											}
										});
									}
								}
							}, paragraph.substring(pre, post));
						}
						else
						{
							// Without an image, no second request is queued, so the bar is hidden
							// here directly.
							stopProgressBar();
						}
						
						// The text is shown right after the image request is queued, so it can
						// appear before the image.
						final String par = textOf(paragraph);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								textSpecialAssistance.setText(Html.fromHtml(par));
							}
						});
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			
			ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.setProgressBarCallback(this);
			cq.addConnection(ce);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void retrieveImage(final RetrieveImageCallback callback, String fullpath)
	{
		try
		{
			// Sends only a no-cache header, without the gateway authorization headers used for the
			// text request.
			ConnectionEntity ce = new ConnectionEntity("GET", fullpath);
			Hashtable<String, String> headers = new Hashtable<String, String>();
			headers.put("Cache-Control", "no-cache");
			ce.setHeaders(headers);
			ce.setCallback(new ConnectionQueueCallback()
			{
				@Override
				public void processResponse(int returnCode, byte[] response)
				{
					// On -1 the callback is never called and the image stays as it was.
					if(returnCode != -1)
					{
						Bitmap bitmap;
						// An empty body gets the bundled logo instead. A body that BitmapFactory
						// cannot decode yields null.
						if(response.length == 0)
						{
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo, BitmapUtils.getOptionsForBanner());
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
			cq.setProgressBarCallback(this);
			cq.addConnection(ce);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void toast(final String message)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up closes this page, returning to the screen beneath it.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called by the queue, so the change is posted to the UI thread.
	 */
	@Override
	public void startProgressBar()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				pbSpecialAssistance.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void stopProgressBar()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				pbSpecialAssistance.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Sends a screen view on every start, so each return to the page counts again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set(Fields.SCREEN_NAME, "Special Assistance");
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
