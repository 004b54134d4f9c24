// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.requestenums;

/** How a ConnectionManager request carries its body; RAW sends the raw payload as it is. */
public enum PayloadType {
	RAW
}
