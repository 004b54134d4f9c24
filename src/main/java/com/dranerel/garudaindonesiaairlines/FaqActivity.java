/*
 * Shows a FAQ screen: a spinner of category names above an expandable list of question and answer
 * entries, plus a banner image, all taken from one JSON document. getFaq queues a GET request on
 * the shared ConnectionQueue. Its callback parses root.faq.category into the categories array and
 * the data map, then wires the spinner and list to them on the UI thread. readFromCache builds the
 * same state from cache slot 1 and falls back to getFaq on any exception. Both paths fetch the
 * banner named by root.content-detail.imagepath through retrieveImage, and the queue drives the
 * progress bar through the ProgressBarCallback methods.
 */
package com.dranerel.garudaindonesiaairlines;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.adapter.BaggageInfoAdapter;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.model.HeaderBagaggeModel;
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
import me.architania.archlib.view.ExpandableHeightListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqActivity extends ActionBarActivity implements ProgressBarCallback{
    private ImageView ivTravelInsurance;
    private ProgressBar pbTravelInsurance;
    private Connection conn;
    private Cache cache;
	private boolean isLoaded = false;

    private ExpandableHeightListView elv;
	private BaggageInfoAdapter adapter;
	/**
	 * Maps each category name to its entries. Because it is keyed by name, two categories with the
	 * same cat_name both show the list parsed last, while categories still holds both names at
	 * their own positions.
	 */
	HashMap<String, List<HeaderBagaggeModel>> data;
	private Spinner spinCat;
	/**
	 * Category names in server order. Spinner position i maps to categories[i], and that name is
	 * the key into data.
	 */
	private String[] categories;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_insurance);
		
        getSupportActionBar().setTitle("FAQ");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.mini_garuda_icon);
        
        conn = new Connection(getApplicationContext());
        cache = new Cache(getApplicationContext());
        
        ivTravelInsurance = (ImageView) findViewById(R.id.ivTravelInsurance);
        pbTravelInsurance = (ProgressBar) findViewById(R.id.pbTravelInsurance);
        spinCat = (Spinner) findViewById(R.id.spin_category);
        
        elv = (ExpandableHeightListView) findViewById(R.id.elv);
        elv.setExpanded(true);
        // Starts empty so the fields are non-null before a response arrives; the parse later
        // assigns the real values.
        categories = new String[] {};
        data = new HashMap<String, List<HeaderBagaggeModel>>();
        adapter = new BaggageInfoAdapter(getApplicationContext(), new ArrayList<HeaderBagaggeModel>());
        
        // Loading starts at once, and the spinner and list stay empty until the queued request
        // answers.
        getFaq();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The action bar's up arrow closes this activity, returning to whatever is below it in
	        // the back stack.
	        case android.R.id.home:
	            finish();
	        break;
	     
	        default:
	        break;
	    }
	 
	    return super.onOptionsItemSelected(item);
	}

    /**
     * Rebuilds the screen from cache slot 1, taking the text from getCache and the banner from
     * getImageCache. Any exception, whether from the cache or from a missing JSON key, hands
     * control to getFaq so the network becomes the source.
     */
    private void readFromCache() {
        try {
            String cachedFaq = cache.getCache(Cache.FAQ_CODE);
            Bitmap bitmap = cache.getImageCache(Cache.FAQ_CODE);
            // A cached banner is shown at once and also suppresses the download further down,
            // through the bitmap == null check.
            if(bitmap != null) {
            	ivTravelInsurance.setImageBitmap(bitmap);
            }

    		isLoaded = true;
    		stopProgressBar();
	        JSONObject obj = new JSONObject(cachedFaq);
	        JSONObject root = obj.getJSONObject("root");
	        JSONObject faq = root.getJSONObject("faq");
	        JSONArray category = faq.getJSONArray("category");
	        // categories is replaced by a fresh array sized to this document, but data is never
	        // cleared. Old names remain as keys, and put below overwrites the list of any name
	        // seen again.
	        categories = new String[category.length()];
	        for(int i=0; i<category.length(); i++) {
	        	JSONObject jobj = category.getJSONObject(i);
	        	String cat_name = JSONHelper.getString(jobj, "cat_name");
	        	categories[i] = cat_name;
	        	JSONArray faqentry = jobj.getJSONArray("faqentry");
	        	List<HeaderBagaggeModel> faqModels = new ArrayList<HeaderBagaggeModel>();
	        	for(int j=0; j<faqentry.length(); j++) {
	        		JSONObject jo = faqentry.getJSONObject(j);
	        		HeaderBagaggeModel faqModel = new HeaderBagaggeModel();
	        		faqModel.setTitle(JSONHelper.getString(jo, "question"));
	        		faqModel.setContent(JSONHelper.getString(jo, "answer"));
	        		faqModels.add(faqModel);
	        	}
	        	data.put(cat_name, faqModels);
	        }

	        // Index 0 selects the first category. The code expects at least one, since
	        // categories[0] is read below without a length check.
	        final int categoryPosition = 0;
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    	        ArrayAdapter<String> adapterT = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, categories);
	    	        adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	    	        spinCat.setAdapter(adapterT);
	    	        spinCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	            @Override
	    	            public void onItemSelected(AdapterView<?> parent, View view,
	    	                    final int categoryPosition, long id) {
	    	                // The parameter categoryPosition shadows the outer constant, so this
	    	                // adapter and the click listener it installs use the chosen index.
	    	                // Picking the third name gives 2, which looks up
	    	                // data.get(categories[2]).
	    	                adapter = new BaggageInfoAdapter(getApplicationContext(), data.get(categories[categoryPosition]));
	    	    			elv.setAdapter(adapter);
	    	    			
	    	    			elv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	    			{
	    	    			    public void onItemClick(AdapterView<?> parent, View view,
	    	    			            final int itemPosition, long id)
	    	    			    {
	    	    					runOnUiThread(new Runnable()
	    	    					{
	    		    			        public void run()
	    		    			        {
	    		    			        	// A click flips the shown flag on that entry's model
	    		    			        	// in data, then notifies the adapter so the row
	    		    			        	// redraws expanded or collapsed. A second click on the
	    		    			        	// same row undoes the first.
	    		    			        	if (data.get(categories[categoryPosition]).get(itemPosition).isShown()) {
	    		    			        		data.get(categories[categoryPosition]).get(itemPosition).setShown(false);
	    		    			        	} else {
	    		    			        		data.get(categories[categoryPosition]).get(itemPosition).setShown(true);
	    		    			        	}
	    		    			        	adapter.notifyDataSetChanged();
	    		    			        }
	    		    			    });
	    	    			    }
	    	    			});
	    	            }
	    	            @Override
	    	            public void onNothingSelected(AdapterView<?> parent) {
	    	            }
	    	        });
    				
	    			// The first category's list is attached directly so entries appear without
	    			// waiting for a selection event. Any later spinner selection replaces both the
	    			// adapter and the click listener.
	    			adapter = new BaggageInfoAdapter(getApplicationContext(), data.get(categories[categoryPosition]));
	    			elv.setAdapter(adapter);
	    			
	    			elv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    			{
	    			    public void onItemClick(AdapterView<?> parent, View view,
	    			            final int itemPosition, long id)
	    			    {
	    					runOnUiThread(new Runnable()
	    					{
		    			        public void run()
		    			        {
		    			        	if (data.get(categories[categoryPosition]).get(itemPosition).isShown()) {
		    			        		data.get(categories[categoryPosition]).get(itemPosition).setShown(false);
		    			        	} else {
		    			        		data.get(categories[categoryPosition]).get(itemPosition).setShown(true);
		    			        	}
		    			        	adapter.notifyDataSetChanged();
		    			        }
		    			    });
	    			    }
	    			});
	    		}
	    	});

        	// The banner is downloaded only when the cache had none. A successful download is
        	// written back to image slot 1 and then shown.
        	if (bitmap == null) {
	        	JSONObject contentDetail = root.getJSONObject("content-detail");
	        	String imagePath = JSONHelper.getString(contentDetail, "imagepath");
	        	retrieveImage(new RetrieveImageCallback() {

					@Override
					public void imageDownloaded(final Bitmap bitmap) {
						if(bitmap != null) {
							// Bitmap work runs under the activity's monitor. The image view and
							// cache write happen inside runOnUiThread, which is valid from any
							// thread.
							synchronized (FaqActivity.this) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try {
											// An IOException from the cache write is only printed,
											// and the image is still displayed.
											cache.writeImageCache(Cache.FAQ_CODE, bitmap);
										} catch (IOException e) {
											e.printStackTrace();
										}

										ivTravelInsurance.setImageBitmap(bitmap);
									}
								});
							}
						}
					}
	        	}, imagePath);
        	}

    		runOnUiThread(new Runnable() {
    			public void run() {
    				pbTravelInsurance.setVisibility(View.GONE);
    			}
    		});

            isLoaded = true;
        } catch (Exception e) {
			e.printStackTrace();
			// Falls back to a network load. getFaq never calls readFromCache, so this fallback
			// cannot loop.
			getFaq();
        }
    }
	
	/**
	 * Loads the FAQ from the server when the device is online. When offline it only shows a toast
	 * and queues nothing.
	 */
	private void getFaq()
	{
		if (conn.isOnline()) {
			try {
		        ConnectionEntity ce = new ConnectionEntity(Connection.GET, "https://mobile-api.example:8443/airline-info/1.0.0/CMSFaq");
		        ce.setHeaders(CommonCons.getHeader());
				ce.setCallback(new ConnectionQueueCallback() {

					@Override
					public void processResponse(int returnCode, byte[] response) {
						// -1 is the queue's failure code. The user gets a toast and the screen
						// keeps whatever it showed before.
						if (returnCode == -1) {
							toast("Connection Problem");
						} else {
							// The body is decoded with the platform default charset.
							String res = new String(response);
					        try {
								final int categoryPosition = 0;

						        JSONObject obj = new JSONObject(res);
						        JSONObject root = obj.getJSONObject("root");
						        JSONObject faq = root.getJSONObject("faq");
						        JSONArray category = faq.getJSONArray("category");
						        // The expected shape is root.faq.category, an array of objects
						        // with cat_name and a faqentry array. In each entry, question
						        // becomes the model's title and answer its content.
						        categories = new String[category.length()];
						        for(int i=0; i<category.length(); i++) {
						        	JSONObject jobj = category.getJSONObject(i);
						        	String cat_name = JSONHelper.getString(jobj, "cat_name");
						        	categories[i] = cat_name;
						        	JSONArray faqentry = jobj.getJSONArray("faqentry");
						        	List<HeaderBagaggeModel> faqModels = new ArrayList<HeaderBagaggeModel>();
						        	for(int j=0; j<faqentry.length(); j++) {
						        		JSONObject jo = faqentry.getJSONObject(j);
						        		HeaderBagaggeModel faqModel = new HeaderBagaggeModel();
						        		faqModel.setTitle(JSONHelper.getString(jo, "question"));
						        		faqModel.setContent(JSONHelper.getString(jo, "answer"));
						        		faqModels.add(faqModel);
						        	}
						        	data.put(cat_name, faqModels);
						        }
						    	// All view changes are posted to the UI thread because this parse
						    	// runs inside the queue callback. The wiring below matches
						    	// readFromCache step for step.
						    	runOnUiThread(new Runnable() {
						    		public void run() {
						    	        ArrayAdapter<String> adapterT = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, categories);
						    	        adapterT.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
						    	        spinCat.setAdapter(adapterT);
						    	        spinCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						    	            @Override
						    	            public void onItemSelected(AdapterView<?> parent, View view,
						    	                    final int categoryPosition, long id) {
						    	                adapter = new BaggageInfoAdapter(getApplicationContext(), data.get(categories[categoryPosition]));
						    	    			elv.setAdapter(adapter);
						    	    			
						    	    			elv.setOnItemClickListener(new AdapterView.OnItemClickListener()
						    	    			{
						    	    			    public void onItemClick(AdapterView<?> parent, View view,
						    	    			            final int itemPosition, long id)
						    	    			    {
						    	    					runOnUiThread(new Runnable()
						    	    					{
						    		    			        public void run()
						    		    			        {
						    		    			        	if (data.get(categories[categoryPosition]).get(itemPosition).isShown()) {
						    		    			        		data.get(categories[categoryPosition]).get(itemPosition).setShown(false);
						    		    			        	} else {
						    		    			        		data.get(categories[categoryPosition]).get(itemPosition).setShown(true);
						    		    			        	}
						    		    			        	adapter.notifyDataSetChanged();
						    		    			        }
						    		    			    });
						    	    			    }
						    	    			});
						    	            }
						    	            @Override
						    	            public void onNothingSelected(AdapterView<?> parent) {
						    	            }
						    	        });
				    				
						    			// Attaches the first category's entries right away; a
						    			// spinner selection later swaps in the chosen list.
						    			adapter = new BaggageInfoAdapter(getApplicationContext(), data.get(categories[categoryPosition]));
						    			elv.setAdapter(adapter);
						    			
						    			elv.setOnItemClickListener(new AdapterView.OnItemClickListener()
						    			{
						    			    public void onItemClick(AdapterView<?> parent, View view,
						    			            final int itemPosition, long id)
						    			    {
						    					runOnUiThread(new Runnable()
						    					{
							    			        public void run()
							    			        {
							    			        	if (data.get(categories[categoryPosition]).get(itemPosition).isShown()) {
							    			        		data.get(categories[categoryPosition]).get(itemPosition).setShown(false);
							    			        	} else {
							    			        		data.get(categories[categoryPosition]).get(itemPosition).setShown(true);
							    			        	}
							    			        	adapter.notifyDataSetChanged();
							    			        }
							    			    });
						    			    }
						    			});
						    		}
						    	});

					        	// On this path the banner is always fetched, and the downloaded
					        	// image is only displayed, not written to the cache.
					        	JSONObject contentDetail = root.getJSONObject("content-detail");
					        	String imagePath = JSONHelper.getString(contentDetail, "imagepath");
					        	retrieveImage(new RetrieveImageCallback() {

									@Override
									public void imageDownloaded(final Bitmap bitmap) {
										if(bitmap != null) {
											synchronized (FaqActivity.this) {
												ByteArrayOutputStream baos = new ByteArrayOutputStream();
												bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														ivTravelInsurance.setImageBitmap(bitmap);
													}
												});
											}
										}
									}
					        	}, imagePath);

					    		runOnUiThread(new Runnable() {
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

		        // The queue is a singleton. Registering this activity lets it drive the progress
		        // bar through startProgressBar and stopProgressBar.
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
	 * Downloads the image at fullpath and passes the decoded Bitmap to callback. When returnCode
	 * is -1 the callback is never invoked, so the view keeps its current image.
	 */
	private void retrieveImage(final RetrieveImageCallback callback, String fullpath) {
        try {
            ConnectionEntity ce = new ConnectionEntity("GET", fullpath);
            Hashtable<String, String> headers = new Hashtable<String, String>();
            // Asks any cache between here and the server not to answer with a stored copy.
            headers.put("Cache-Control", "no-cache");
            ce.setHeaders(headers);
            ce.setCallback(new ConnectionQueueCallback() {
                @Override
                public void processResponse(int returnCode, byte[] response) {
                    if (returnCode != -1) {
                        Bitmap bitmap;
                        // An empty response falls back to the bundled logo
                        if (response.length == 0) {
                            // An empty body decodes the bundled logo instead, with the same banner
                            // options as a downloaded image.
                            bitmap = BitmapFactory.decodeResource(getResources(),
                            	R.drawable.logo, BitmapUtils.getOptionsForBanner());
                        } else {
                            // decodeByteArray returns null for bytes it cannot decode, which is
                            // why both callers check the bitmap for null.
                            bitmap = BitmapFactory
                                    .decodeByteArray(response, 0,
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

	/**
	 * Posts to the UI thread so it can be called from network callbacks.
	 */
	private void toast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void startProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				pbTravelInsurance.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void stopProgressBar() {
		runOnUiThread(new Runnable() {
			public void run() {
				pbTravelInsurance.setVisibility(View.GONE);
			}
		});
	}
	
    @Override
    public void onStart() {
            super.onStart();
            String screenName = this.getResources().getString(R.string.faq);

            // Reports a screen view to Google Analytics each time the activity starts, using the
            // name from R.string.faq.
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            // "&cd" is the analytics screen name field
            easyTracker.set("&cd", screenName);
            easyTracker.send(MapBuilder.createAppView().build());
    }
}
