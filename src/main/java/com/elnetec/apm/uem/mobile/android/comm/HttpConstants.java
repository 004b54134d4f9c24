package com.elnetec.apm.uem.mobile.android.comm;

import java.security.KeyStore;

/**
 * Communication settings and state shared by the agent's senders.
 */
public final class HttpConstants {
	/** Name of the request header that carries an action's request tag to the server. */
	public static final String REQUEST_TAG_HEADER = "x-dynaTrace";

	/** Connect and read timeout, in seconds. */
	public static int iCommTimeout = 30;

	/** Set when a send fails or gets no reply; fetchsend clears it before each pass. */
	public static volatile boolean bGCommIoErr = false;

	/** true when the collector URL is https. */
	public static boolean bGHttps = false;

	/** true to accept any server certificate. */
	public static boolean bGHttpsAnyCert = false;

	/** Trusted certificates for https, null for the system ones. */
	public static KeyStore mKeyStore = null;

	/** Cookie sent with each premium request, if any. */
	public static String CookieString = null;

	private HttpConstants() {
	}
}
