// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.manager.listeners;

import org.json.JSONObject;

/** Result of a JsonCacheManager load, on the main thread; override what is needed. */
public class JsonCacheManagerListener {

	public void onLoaded(String json) {
	}

	public void onLoaded(JSONObject jsonObject) {
	}

	public void onFailed(String message) {
	}
}
