// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.manager.listeners;

import id.co.asyst.mobile.android.manager.ConnectionManager;
import id.co.asyst.mobile.android.requestenums.RequestInfo;

/** Result of a ConnectionManager request, on the main thread; override what is needed. */
public class ConnectionListener {

	public void onRequestComplete(ConnectionManager connectionManager, int requestCode, String resultString) {
	}

	public void onRequestFailed(ConnectionManager connectionManager, int requestCode, RequestInfo requestInfo) {
	}
}
