/*
 * Builds the home tab, which is tab index 0. Quick-link views move the host ViewPager to pages 1,
 * 2 or 3, open InAppBrowserActivity with code 1, or open the navigation drawer. getSlider queues a
 * request for the main banners on ConnectionQueue. Its callback parses root, then mobile-content,
 * then slide-show-banner. Then, on the UI thread, it adds one slider view per banner, and each
 * view fetches its image through retrieveImage. Each downloaded image is saved as a PNG in the
 * banner cache directory, and the slider switches to that file. Tapping a banner opens
 * InAppBrowserActivity with code 4 and that banner's link.
 */
package com.dranerel.garudaindonesiaairlines.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderLayout.Transformer;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener;
import com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.fragment.sub.InAppBrowserActivity;
import com.dranerel.garudaindonesiaairlines.helper.JSONHelper;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

import id.co.asyst.mobile.android.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.callback.RetrieveImageCallback;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
	
	private SliderLayout mDemoSlider;
	private Session session;
	private Cache cache;

	/**
	 * Most recent instance returned by newInstance.
	 */
	private static HomeFragment instance;

	/**
	 * Creates a new fragment on every call and overwrites the static field, unlike the flight and
	 * companion tabs, which reuse one instance.
	 */
	public static HomeFragment newInstance()
	{
		instance = new HomeFragment();
		return instance;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			 Bundle savedInstanceState){
		setTabIndex(0);
		session = new Session(getActivity());
		// The cache path from this Cache is where getSlider stores banner images.
		cache = new Cache(getActivity().getApplicationContext());
		final View view = inflater.inflate(R.layout.fragment_home, container,false);

		
		mDemoSlider = (SliderLayout) view.findViewById(R.id.slider);
		
		// The container must be the tab ViewPager, or this cast fails. The page numbers used below
		// match the tab indexes the other tabs set, for example 1 for flight and 3 for companion.
		final ViewPager vp = (ViewPager ) container;
		
		final View bookflight = view.findViewById(R.id.bookflight);
		bookflight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				vp.setCurrentItem(1);
			}
		});
		
		final View vcheckin = view.findViewById(R.id.vCheckin);
		vcheckin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Bundle extras = new Bundle();
				// The extra "code" is 1 here, while banner taps in getSlider send 4 along with a
				// "url".
				extras.putInt("code", 1);
				final Intent intent = new Intent(getActivity(), 
						InAppBrowserActivity.class);
				intent.putExtras(extras);
				getActivity().startActivity(intent);
			}
		});
		
		final View vSeeLatestOffer = view.findViewById(R.id.vSeeLatestOffer);
		vSeeLatestOffer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				vp.setCurrentItem(2);
			}
		});
		
		final View vMyFlightCompanion = view.findViewById(R.id.vMyFlightCompanion);
		vMyFlightCompanion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				vp.setCurrentItem(3);
			}
		});
		
		// The host activity must be a ContentActivity for this cast to work.
		final View vGarudaMiles = view.findViewById(R.id.vGarudaMiles);
		vGarudaMiles.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				((ContentActivity)getActivity()).showNavDrawer();
			}
		});
		
		// Only queues the banner request; the sliders appear later, when the response callback
		// runs.
		getSlider();
		
		try
		{
			ContentActivity.isHome = true;
		}
		catch(final Exception e)
		{
			Logger.log(e.getMessage());
		}
		
		return view;
	}
	
	@Deprecated
	private void getSlider()
	{
		try
		{
			final File dir = new File(
					cache.getCachePath() + Cache.BANNER_DIR_CACHE);
			// File.delete removes only an empty directory. If earlier banner files are present,
			// the directory stays, and mkdirs then has nothing to do.
			if (dir.exists())
				dir.delete();
			if (!dir.exists())
				dir.mkdirs();

			final ConnectionEntity ce = new ConnectionEntity("GET",
					"https://api.example:8443/info/1.0.0/MainBanner");
			ce.setHeaders(CommonCons.getJSONHeader());
			ce.setCallback(new ConnectionQueueCallback() {
				@Override
				public void processResponse(final int returnCode, final byte[] response) {
					// A return code of -1 means the request failed; the slider is then left as it
					// was.
					if (returnCode != -1)
					{
						final String res = new String(response);
						try
						{
							JSONArray jArr;
							
							final JSONObject response_obj = new JSONObject(res);
							final JSONObject root = response_obj.getJSONObject("root");
							final JSONObject mobile_content = root.getJSONObject("mobile-content");
							
							// a single banner arrives as an object instead of an array
							jArr = mobile_content.optJSONArray("slide-show-banner");
							// For example, {"slide-show-banner": {"imagePath": ...}} becomes an
							// array with one element, so the loop below handles both response
							// shapes the same way.
							if(jArr == null)
							{
								jArr = new JSONArray();
								jArr.put(mobile_content.optJSONObject("slide-show-banner"));
							}
							
							final JSONArray array = jArr;
							
							// The fragment may be detached by the time the response arrives; then
							// getActivity is null and nothing is shown.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// Clearing the slider first keeps a second load from
											// adding a duplicate of each banner.
											mDemoSlider.removeAllSliders();
											for (int i = 0; i < array.length(); i++) {
												final JSONObject obj = array.getJSONObject(i);
												final String imagePath = JSONHelper.getString(obj, "imagePath"),
														imageLink = JSONHelper.getString(obj, "imageLink");
												final DefaultSliderView textSliderView = new DefaultSliderView(
														getActivity());
												// The slider first loads the remote path; after
												// retrieveImage saves the download, it is pointed at
												// the local file instead.
												textSliderView.image(imagePath);
												textSliderView.setScaleType(ScaleType.FitCenterCrop);
												textSliderView.bundle(new Bundle()).getBundle().putString("imageLink", imageLink);
												retrieveImage(new RetrieveImageCallback() {
													@Override
													public void imageDownloaded(final Bitmap bitmap) {
														// The file name is the last path segment, for
														// example ".../banner/promo.jpg" gives "promo.jpg",
														// even though the bytes written are PNG.
														final String[] splits = imagePath.split("/");
														final String imageName = splits[splits.length - 1];
														FileOutputStream fos = null;
														try {
															final File file = new File(dir, imageName);
															fos = new FileOutputStream(file);
															// For PNG the quality value has no effect, because
															// the format is lossless. Any failure while writing
															// is ignored, and the slider keeps the remote image.
															bitmap.compress(CompressFormat.PNG, 100, fos);
															textSliderView.image(file);
														} catch (final Exception e) {
														} finally {
															if (fos != null) {
																try {
																	fos.close();
																} catch (final IOException e) {
																	e.printStackTrace();
																}
															}
														}
													}
												}, imagePath);
												textSliderView.setOnSliderClickListener(new OnSliderClickListener() {
													@Override
													public void onSliderClick(final BaseSliderView slider) {
														// The link is read from the bundle filled at
														// creation, so each slider opens its own banner's
														// link.
														final String url = slider.getBundle().getString("imageLink");
														final Bundle extras = new Bundle();
														extras.putInt("code", 4);
														extras.putString("url", url);
														final Intent intent = new Intent(getActivity(),
																InAppBrowserActivity.class);
														intent.putExtras(extras);
														getActivity().startActivity(intent);
													}
												});
												mDemoSlider.addSlider(textSliderView);
											}
											mDemoSlider.setPresetTransformer(Transformer.Default);
											mDemoSlider
													.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
											mDemoSlider.setCustomAnimation(new DescriptionAnimation());
											// Each slide stays on screen for 4000 ms before the
											// slider moves to the next one.
											mDemoSlider.setDuration(4000);
											mDemoSlider.postInvalidate();
										} catch (final Exception e) {

										}
									}

								});
							}
						}
						catch(final Exception e)
						{
							
						}
					}
				}
			});
			
			final ConnectionQueue cq = ConnectionQueue.getInstance();
			cq.addConnection(ce);
		}
		catch(final Exception e)
		{
			
		}
	}
	
	private void retrieveImage(final RetrieveImageCallback callback, final String fullpath)
	{
		try {
            // Resources are read before queuing, so the response callback can decode the fallback
            // logo without reaching back into the fragment.
            final Resources resources = HomeFragment.this.getResources();
            final ConnectionEntity ce = new ConnectionEntity("GET", fullpath);
            final Hashtable<String, String> headers = new Hashtable<String, String>();
            headers.put("Cache-Control", "no-cache");
            ce.setHeaders(headers);
            ce.setCallback(new ConnectionQueueCallback() {
                @Override
                public void processResponse(final int returnCode, final byte[] response) {
                    if (returnCode != -1) {
                        Bitmap bitmap;
                        // An empty response body is replaced by the app logo, so the callback
                        // still gets an image to save.
                        if(response.length == 0)
                        {
                            bitmap = BitmapFactory.decodeResource(resources, R.drawable.logo, BitmapUtils.getOptionsForBanner());
                        }
                        else
                        {
                            bitmap = BitmapFactory.decodeByteArray(response, 0, response.length, BitmapUtils.getOptionsForBanner());
                        }
                        callback.imageDownloaded(bitmap);
                    }
                }
            });
            final ConnectionQueue cq = ConnectionQueue.getInstance();
            // Sets the progress-bar callback on the queue instance to null before this image
            // request is added.
            cq.setProgressBarCallback(null);
            cq.addConnection(ce);
        } catch (final Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log("onResume home fragment");
		// Every resume stores isFirst as true in the session.
		session.createSessionBoolean("isFirst", true);

	}
	
}
