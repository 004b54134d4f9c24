/*
 * Displays the member's card image and keeps its URL in GAMobileSettings. When a URL is stored and
 * needReloadCard is false, onCreateView loads the image through ImageCacheManager. With no URL, or
 * when the cached copy expires, requestUrlImage posts a JSON body built from the cached profile
 * and customer info to a card generation service. parse reads the reply, stores the returned image
 * URL, clears needReloadCard, saves the settings and loads the image. Each successful load hides
 * the loading layout, shows the update time, draws the bitmap rotated 90 degrees and makes it open
 * ShowCardFullScreenActivity on tap.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.cache.Cache;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.session.Session;
import com.dranerel.garudaindonesiaairlines.utils.BitmapUtils;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.ImageCacheManager;
import id.co.asyst.mobile.android.manager.RequestManager;
import id.co.asyst.mobile.android.requestenums.DownloadInfo;
import id.co.asyst.mobile.android.utils.CommonUtils;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowCardFragment extends Fragment {

	private ImageView showcardImageView;
	private TextView lastUpdateTextView;
	private Button redownloadButton;
	private View loadinglayout;
	private Animation rotate;
	private Session session;
	/**
	 * Once set, newInstance returns it on every call; this class never sets it back to null.
	 */
	private static ShowCardFragment instance;

	public static ShowCardFragment newInstance() {
		if (instance == null) {
			instance = new ShowCardFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_garudamiles_show_card,
				null);
		showcardImageView = (ImageView) view
				.findViewById(R.id.showcard_imageview);
		// ACTIVATED_PROXY_AUTH is a static field, so the value set here is shared by all code that
		// reads it, not only this fragment.
		RequestManager.ACTIVATED_PROXY_AUTH = false;
		ImageView planeImageView = (ImageView) view
				.findViewById(R.id.iv_plane);
		redownloadButton = (Button) view.findViewById(R.id.buttonRedownload);
		loadinglayout = view.findViewById(R.id.layoutLoading);
		// The loading layout stays visible until a bitmap is drawn or an error path hides it.
		loadinglayout.setVisibility(View.VISIBLE);
		lastUpdateTextView = (TextView) view
				.findViewById(R.id.lastupdate_textview);

		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		planeImageView.setAnimation(rotate);

		// Use the cached card image if one is known and the card needs no reload, otherwise ask
		// the server to generate it
		String url = GAMobileSettings.getInstance(getActivity()).imagecardUrl;
		// needReloadCard forces a fresh generation even when a URL is stored; parse sets it back
		// to false after a successful reply.
		if (url != null && !GAMobileSettings.getInstance().needReloadCard) {
			ImageCacheManager imageManager = new ImageCacheManager(getActivity());
			imageManager.setLimitless(true);
			imageManager.setImageCacheListener(new ImageCacheManager.ImageCacheListener() {
				
				@Override
				public void onLoaded(Object tag, Bitmap bitmap, long lastUpdate) {
					// The callback can arrive after the fragment has left its activity, where
					// getString would throw. A null bitmap or a detached fragment therefore leaves
					// the loading layout as it is.
					if(bitmap != null && getActivity() != null) {
					loadinglayout.setVisibility(View.GONE);
					// lastUpdate is in milliseconds since the epoch and is shown as day/month/year
					// with 24-hour time.
					lastUpdateTextView.setText(getString(R.string.last_update, DateFormat.format("dd/MM/yyyy HH:mm",new Date(lastUpdate))));
					// The server request asks for rotation 0, so the 90 degree turn is applied on
					// the device.
					showcardImageView.setImageBitmap( BitmapUtils.rotateBitmap(bitmap, 90f));
					addShowCardClickListener();
					}
				}
				
				@Override
				public void onExpired(int index, long lastUpdate) {
					// An expired cache entry falls back to a new generation request.
					requestUrlImage();
					
				}
			});
			imageManager.request(showcardImageView, url);
		} else {
			requestUrlImage();
		}

		session = new Session(getActivity());

		// The redownload button, wired in onResume, is shown only for a logged-in session.
		if (session.is_login()) {
			redownloadButton.setVisibility(View.VISIBLE);

		} else {
			redownloadButton.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());

		// Sets the screen name and sends an app view hit on every resume, so each return to the
		// screen is counted.
		easyTracker.set("&cd", "Show My card");

		easyTracker.send(MapBuilder.createAppView().build());

		Logger.log("onResume()");

		// Attached on each resume, replacing the previous listener; redownloadButton must already
		// exist from onCreateView.
		redownloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestUrlImage();

			}
		});
	}

	private void addShowCardClickListener() {
		showcardImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent registerIntent = new Intent(getActivity(),
						ShowCardFullScreenActivity.class);
				// Builds a local path from the app base directory joined with the file name
				// extracted from the stored card URL.
				String url = new StringBuilder(String.valueOf(CommonUtils
						.getBaseDirectory(getActivity()))).append(
						CommonUtils
								.extractFilenameFromImgUrl(GAMobileSettings
										.getInstance().imagecardUrl))
						.toString();
				registerIntent.putExtra("img-url", url);
				startActivity(registerIntent);

			}
		});

	}

	/**
	 * Clears only the drawn card; the stored URL and settings are left unchanged.
	 */
	public void refreshImage() {
		showcardImageView.setImageBitmap(null);
		showcardImageView.invalidate();
	}

	public void requestUrlImage() {
		// Each call builds its own RequestManager, so pressing redownload repeatedly sends
		// separate requests.
		RequestManager requestManager = new RequestManager(getActivity());
		requestManager.setRequestListeners(new RequestManager.RequestListeners() {
			@Override
			public void onRequestProgress(DownloadInfo requestInfo, Long currentDownload) {

			}

			@Override
			public void onRequestComplete(RequestManager manager, Boolean success,
					Bitmap bitmap, String resultString, Object resultRaw) {
				// Failed requests hide the loading layout and show an error message.
				if (success)
					parse(showcardImageView, resultString);
				else
					showCardError();
			}
		});

		// The request is marked secure, carries a bearer Authorization header and posts the JSON
		// from generateJsonRequest as its raw body.
		requestManager.setSecure(true);
		requestManager.addHeaderData("Authorization", "Bearer "
				+ CommonCons.KEY);
		requestManager.setPost(true);
		requestManager.setContentType("application/json");
		requestManager.setPostType("raw");
		requestManager.setRawStringPost(generateJsonRequest());
		generateJsonRequest();
		requestManager
				.request("https://cardservice.example:8443/ffp-smile-default/1.0.0/GenerateCard");
	}

	/**
	 * Builds the card request from two cache entries. If either entry is missing, the body is just
	 * {}. If a field lookup throws, the catch returns whatever was put before it, for example only
	 * cardNumber and nameOnCard when memberTierName is absent.
	 */
	private String generateJsonRequest() {
		Cache cache = new Cache(getActivity());
		JSONObject jsonObj = new JSONObject();
		try {
			if (cache.isCacheExists(Cache.PROFILE_CODE)
					&& cache.isCacheExists(Cache.CUSTOMER_INFO_CODE)) {
				String detail = cache.getCache(Cache.PROFILE_CODE);
				String myaccount = cache.getCache(Cache.CUSTOMER_INFO_CODE);

				JSONObject jsonDetail = new JSONObject(detail);
				JSONObject jsonMyaccount = new JSONObject(myaccount);

				jsonObj.put("cardNumber", jsonMyaccount.getString("cardNumber"));
				jsonObj.put("nameOnCard", jsonDetail.getString("nameOnCard"));
				jsonObj.put("memberTierName",
						jsonDetail.getString("memberTierName"));
				jsonObj.put("memberTypeType",
						jsonDetail.getString("memberTypeType"));
				// Each date is sent as month and year joined with a slash, read from the nested
				// expiryDate and registeredDate objects.
				jsonObj.put("expiryDate", jsonMyaccount
						.getJSONObject("expiryDate").getString("month")
						+ "/"
						+ jsonMyaccount.getJSONObject("expiryDate").getString(
								"year"));
				jsonObj.put("registeredDate", jsonMyaccount
						.getJSONObject("registeredDate").getString("month")
						+ "/"
						+ jsonMyaccount.getJSONObject("registeredDate")
								.getString("year"));
				
				jsonObj.put("lfc", jsonDetail.getString("lfc"));
				// Asks for an unrotated PNG; the display code rotates it by 90 degrees.
				jsonObj.put("fileFormat", "png");
				jsonObj.put("rotationAngle", "0");
				

				Logger.log("generateJsonRequest=>" + jsonObj.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Always returns a JSON string, even when nothing was filled in.
		return jsonObj.toString();
	}

	private void parse(final ImageView showcardImageView, String json) {
		try {
			Logger.log("json=>" + json);
			JSONObject jsObject = new JSONObject(json);
			// getString throws JSONException when STATUS is missing, and that exception leads to
			// showCardError.
			String success = jsObject.getString("STATUS");

			// Any status other than SUCCESS, or a detached fragment, takes the error branch.
			if ("SUCCESS".equals(success) && getActivity() != null) {
				String url = jsObject.getString("IMAGE");
				// The returned URL and the cleared reload flag are saved before the image loads,
				// so the next onCreateView takes the cached path.
				GAMobileSettings.getInstance().imagecardUrl = url;
				GAMobileSettings.getInstance().needReloadCard = false;
				GAMobileSettings.save(getActivity());
				ImageCacheManager imageManager = new ImageCacheManager(getActivity());
				imageManager.setRefresh(true);
				imageManager.setImageCacheListener(new ImageCacheManager.ImageCacheListener() {
					
					@Override
					public void onLoaded(Object tag, Bitmap bitmap, long lastUpdate) {
						if(bitmap != null) {
							loadinglayout.setVisibility(View.GONE);
							// Only the text update needs an attached fragment, because getString
							// reads resources; the bitmap is drawn either way.
							if(getActivity() != null)
							lastUpdateTextView.setText(getString(R.string.last_update,
									DateFormat.format("dd/MM/yyyy HH:mm",new Date(lastUpdate))));
							
							showcardImageView.setImageBitmap(BitmapUtils.rotateBitmap(bitmap,
									90f));
							addShowCardClickListener();
							}
						
					}
					
					@Override
					public void onExpired(int index, long lastUpdate) {
						
					}
				});
				// The image download uses the same secure bearer header as the generation request.
				imageManager.getRequestManager().setSecure(true);
				imageManager.getRequestManager().addHeaderData("Authorization",
						"Bearer " + CommonCons.KEY);
				imageManager.request(showcardImageView, url);

				
			} else {
				// Same outcome as showCardError: the loading layout is hidden, and the dialog
				// appears only while the fragment is attached.
				loadinglayout.setVisibility(View.GONE);
				if(getActivity() != null){
					AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(
							getActivity());
					alertDialogBuilder2.setTitle("Information");
					alertDialogBuilder2
							.setMessage("Sorry something went wrong, can't retrieve Your GarudaMiles e-Card");
					alertDialogBuilder2.setPositiveButton("OK", null);
					alertDialogBuilder2.create().show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			showCardError();
		}
	}

	/**
	 * Shared error path for a failed request or an unreadable reply. It hides the loading layout
	 * even when the fragment is detached, in which case no dialog is shown.
	 */
	private void showCardError() {
		loadinglayout.setVisibility(View.GONE);
		if(getActivity() != null){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder.setTitle("Information");
			alertDialogBuilder
					.setMessage("Sorry something went wrong, can't retrieve Your GarudaMiles e-Card");
			alertDialogBuilder.setPositiveButton("OK", null);
			alertDialogBuilder.create().show();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		Logger.log("onHiddenChanged");

	}

}
