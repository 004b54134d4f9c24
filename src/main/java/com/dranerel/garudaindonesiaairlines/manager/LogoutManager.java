/*
 * Ends a login by sending the stored ticket to the logout service and clearing it locally. The
 * ticket is placed into the logout template, then cleared and saved before the request is sent, so
 * the device is logged out locally whatever the service replies; the reply is only logged.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.RequestManager;
import id.co.asyst.mobile.android.requestenums.DownloadInfo;

import me.architania.archlib.tools.Assets;

public class LogoutManager {

	private Context context;

	/**
	 * Read once in the constructor; logout writes ticketNumber through this reference.
	 */
	private GAMobileSettings setttings;

	public LogoutManager(Context context) {
		this.context = context;
		setttings = GAMobileSettings.getInstance(context);
	}

	public void logout() {
		String content = Assets.readFromAssets(context, "json/logout.json");

		// replaceAll treats the replacement as a regex replacement, so $ or \ in the ticket would
		// be interpreted, and a null ticket throws.
		content = content.replaceAll("#token", setttings.ticketNumber);

		// The ticket is cleared before the request goes out, so a failed request still leaves no
		// ticket stored.
		setttings.ticketNumber = null;
		GAMobileSettings.save(context);

		RequestManager req = new RequestManager(context);
		req.addHeadersData(CommonCons.getBadgerJSONHeader());
		req.setPost(true);
		req.setSecure(true);
		req.setPostType("raw");
		req.setRequestListeners(new RequestManager.RequestListeners() {

			@Override
			public void onRequestProgress(DownloadInfo requestInfo, Long currentDownload) {
			}

			@Override
			public void onRequestComplete(RequestManager requestManager, Boolean success,
					Bitmap responseBitmap, String resultString, Object ressultRaw) {
				Logger.log("resultString=>"+resultString);
			}

		});
		req.setRawStringPost(content);
		req.request("https://ffp-gateway.example:8443/ffp-smile-default/1.0.0/LogoutService");
	}
}
