// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.requestenums;

/** HTTP method of a ConnectionManager request. */
public enum ActionMethod {
	GET, POST
}
