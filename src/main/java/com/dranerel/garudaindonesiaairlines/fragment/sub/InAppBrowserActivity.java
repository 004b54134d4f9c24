/*
 * In-app web page. With a "type" extra it shows a payment page from BookFligth9: 0 opens "url", 1
 * posts "postData" to "url", 2 shows the "html" it was given. Without one it shows the page of
 * "code": 1 is web check-in, any other code opens "url" (promotions, banners, in-flight pages).
 * A payment ends successfully when the page reaches an address whose path ends in "/success";
 * that sets the session flag isPaymentSuccess, read by BookFligth9 when it resumes, and closes
 * the browser. Leaving the page any other way leaves the flag unset.
 */
package com.dranerel.garudaindonesiaairlines.fragment.sub;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.session.Session;

public class InAppBrowserActivity extends ActionBarActivity {

	private static final String CHECKIN_URL = "https://www.airline.example/id/en/mobile-check-in/index.page";

	private Session session;
	private WebView webView;
	private boolean isPayment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_browser);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		session = new Session(getApplicationContext());

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (isPayment && url != null) {
					String path = Uri.parse(url).getPath();
					if (path != null && path.toLowerCase().endsWith("/success")) {
						session.createSessionBoolean("isPaymentSuccess", true);
						finish();
					}
				}
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("type")) {
			isPayment = true;
			// A result left from an earlier payment must not count for this one.
			session.removeSession("isPaymentSuccess");
			getSupportActionBar().setTitle("Payment");
			switch (extras.getInt("type")) {
			case 1:
				webView.postUrl(extras.getString("url"), extras.getString("postData", "").getBytes());
				break;
			case 2:
				webView.loadDataWithBaseURL(null, extras.getString("html"), "text/html", "UTF-8", null);
				break;
			default:
				webView.loadUrl(extras.getString("url"));
				break;
			}
		} else if (extras.getInt("code") == 1) {
			getSupportActionBar().setTitle("Web Check-in");
			webView.loadUrl(CHECKIN_URL);
		} else {
			webView.loadUrl(extras.getString("url"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
