// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.requestenums;

/** What is known of a failed request: its URL, the HTTP status (-1 when none) and a message. */
public class RequestInfo {
	public final String url;
	public final int responseCode;
	public final String message;

	public RequestInfo(String url, int responseCode, String message) {
		this.url = url;
		this.responseCode = responseCode;
		this.message = message;
	}
}
