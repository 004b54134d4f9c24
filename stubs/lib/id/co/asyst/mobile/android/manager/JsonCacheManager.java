// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.manager;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import id.co.asyst.mobile.android.manager.listeners.ConnectionListener;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;
import id.co.asyst.mobile.android.requestenums.RequestInfo;
import id.co.asyst.mobile.android.utils.CommonUtils;
import me.architania.archlib.utils.FileUtils;

/**
 * Loads a JSON answer through a ConnectionManager and keeps it in a file named by the caller.
 * While the stored copy is younger than the TTL it is served instead of a request (unless the
 * cache is off or an immediate refresh is asked). When a request fails, a stored copy of any age
 * is served, else the listener hears onFailed. Results come on the main thread.
 */
public class JsonCacheManager {
	public static final long ONE_MINUTE = 60 * 1000L;

	private Context context;
	private String cacheFileName;
	private long cacheTTL = ONE_MINUTE * 60 * 24;
	private boolean enableCache = true;
	private boolean refreshImmediately;
	private ConnectionManager connectionManager;
	private JsonCacheManagerListener jsonCacheManagerListener;

	public JsonCacheManager(Context context, String cacheFileName) {
		this.context = context;
		this.cacheFileName = cacheFileName;
	}

	public void setCacheTTL(long cacheTTL) {
		this.cacheTTL = cacheTTL;
	}

	public void setEnableCache(boolean enableCache) {
		this.enableCache = enableCache;
	}

	/** Skip the stored copy and ask the server straight away. */
	public void setRefreshImmediately(boolean refreshImmediately) {
		this.refreshImmediately = refreshImmediately;
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void setJsonCacheManagerListener(JsonCacheManagerListener jsonCacheManagerListener) {
		this.jsonCacheManagerListener = jsonCacheManagerListener;
	}

	/** Reports onLoaded(String). */
	public void loadJSONString() {
		load(false);
	}

	/** Reports onLoaded(JSONObject). */
	public void loadJSONObject() {
		load(true);
	}

	private void load(final boolean asObject) {
		final File file = new File(CommonUtils.getBaseDirectory(context), cacheFileName);
		if (enableCache && !refreshImmediately && file.exists()
				&& System.currentTimeMillis() - file.lastModified() < cacheTTL) {
			final String stored = read(file);
			if (stored != null) {
				ConnectionManager.onMainThread(() -> deliver(stored, asObject));
				return;
			}
		}
		connectionManager.setConnectionListener(new ConnectionListener() {
			@Override
			public void onRequestComplete(ConnectionManager manager, int requestCode, String result) {
				if (deliver(result, asObject) && enableCache)
					write(file, result);
			}

			@Override
			public void onRequestFailed(ConnectionManager manager, int requestCode, RequestInfo info) {
				String stored = enableCache && file.exists() ? read(file) : null;
				if (stored != null)
					deliver(stored, asObject);
				else if (jsonCacheManagerListener != null)
					jsonCacheManagerListener.onFailed(info.message);
			}
		});
		connectionManager.request();
	}

	/** Hands the text to the listener; false (and onFailed) when an object is asked and it is no JSON. */
	private boolean deliver(String json, boolean asObject) {
		JsonCacheManagerListener listener = jsonCacheManagerListener;
		if (!asObject) {
			if (listener != null)
				listener.onLoaded(json);
			return true;
		}
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			if (listener != null)
				listener.onFailed(e.getMessage());
			return false;
		}
		if (listener != null)
			listener.onLoaded(jsonObject);
		return true;
	}

	private static String read(File file) {
		try {
			return FileUtils.readFileToString(file.getPath());
		} catch (IOException e) {
			return null;
		}
	}

	private static void write(File file, String json) {
		try {
			FileUtils.writeStringToFile(json, file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
