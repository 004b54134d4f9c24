// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.requestenums;

/** The download a RequestManager progress report is about: its URL and its size in bytes. */
public class DownloadInfo {
	public final String url;
	public final long length;

	public DownloadInfo(String url, long length) {
		this.url = url;
		this.length = length;
	}
}
