/*
 * Requests the app's Play Store listing page in English for the current package name and logs the
 * returned text; nothing else is done with the response.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;

import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.ConnectionManager;
import id.co.asyst.mobile.android.manager.listeners.ConnectionListener;

public class UpdateCheckerManager
{

	private Context context;

	public UpdateCheckerManager(Context context)
	{
		this.context = context;
	}

	public void webUpdate()
	{
		final String VERSION = String.valueOf(CommonUtils.getAppVersion(context));
		// A plain ConnectionManager is used instead of the JSON cache wrapper, so the raw page
		// text reaches the listener.
		ConnectionManager conn = new ConnectionManager(context);
		conn.setConnectionListener(new ConnectionListener()
		{

			@Override
			public void onRequestComplete(ConnectionManager connectionManager,
					int requestCode, String resultString)
			{
				Logger.log(resultString);
			}
		});

		conn.request("https://play.google.com/store/apps/details?id="
				+ context.getPackageName() + "&hl=en");
	}

}
