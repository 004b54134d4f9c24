/*
 * Sends beacons, monitoring data and crash archives over HTTP or HTTPS with the Apache HttpClient,
 * and reports results back through an Android Handler. The three public entry points build a URL
 * from AdkSettings and pass it to performRequest, which joins the map values into one string and
 * dispatches to a GET, a data POST or a file POST. GET and data POST replies go to the
 * ResponseHandler stored in respHandler by the latest sendBeacon or sendData call, which turns
 * each response into a Message for the caller. sendCrashFile does not set that handler and gets
 * the status code back instead. For HTTPS, createHttpClient registers a socket factory whose TLS
 * context uses LocalX509TrustManager and which checks the host name after connecting.
 */
package com.elnetec.apm.uem.mobile.android.comm.dt;

import android.os.Handler;
import android.os.Message;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.Core;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.comm.AbsCommHandlerActions;
import com.elnetec.apm.uem.mobile.android.comm.HttpConstants;
import com.elnetec.apm.uem.mobile.android.comm.LocalX509TrustManager;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements functionality which could be used for data sending
 *
 */	

public class RequestExecutor extends AbsCommHandlerActions {
	
	private static final String TAG = Global.LOG_PREFIX+RequestExecutor.class.getSimpleName();
	/**
	 * Request kinds that performRequest dispatches on; with HUC_POST_FILE_TYPE the urlSfx argument
	 * carries a file path instead of a URL suffix.
	 */
	private static final int POST_TYPE = 1;
	private static final int GET_TYPE = 2;
	private static final int HUC_POST_FILE_TYPE = 3;
	/**
	 * Set by sendBeacon and sendData before each request and read by execute and
	 * execPostDataRequest; being one field, each such call replaces the handler installed by the
	 * previous one.
	 */
	private ResponseHandler<String> respHandler = null;
	

	@Override
	public void sendBeacon(Handler sender, long msgId, AdkSettings settings){
		// The handler must be stored before performRequest runs, because execute passes this field
		// to the client.
		respHandler = getRespHandler(sender, msgId);
		// URL is base, "/" and beacon path; the update parameters become encoded URL data and
		// getUrlSfx is appended unencoded after them.
		performRequest(null, settings.getmUrl() + "/" + settings.getBeacon(true), 
				settings.getUpdateRequestParams(), GET_TYPE, settings.getUrlSfx());
	}
	
	@Override
	public void sendData(Handler sender, long msgId, AdkSettings settings, Map<String, String> data, String urlSfx){
		// GET with the data after "?info=" by default; when usePostData is set, the query instead
		// names the type and the encoded application id, and the data travels in the POST body.
		int type = GET_TYPE;
		String infoStr = "?info=";
		if(settings.usePostData.get()) {
			type = POST_TYPE;
			infoStr = "?type=mobileinfo&appName="+encode(settings.applicationId);
		}
		respHandler = getRespHandler(sender, msgId);
		performRequest(null, settings.getmUrl() + "/" + settings.getBeacon(false) + infoStr, data, type, urlSfx);
	}
	
	@Override
	public int sendCrashFile(AdkSettings settings, String fileName, Map<String, String> data){
		// The file path travels in the urlSfx slot, the map values become the value of the
		// "crash=" parameter, and the POST status code is returned.
		return performRequest("application/zip",
				settings.getmUrl() + "/" + settings.getBeacon(false) + "?crash=", data, HUC_POST_FILE_TYPE, fileName);
	}
	
	/**
	 * Prepare parameters to perform request
	 * @param contentType content type of the request (not used)
	 * @param url target URL
	 * @param dataToSend values appended to the request as URL data / message data
	 * @param sendType type of request
	 * @param urlSfx URL suffix for GET, path to the file to be posted for HUC_POST_FILE_TYPE
	 * @return response code or 200 as OK;
	 */
	private int performRequest(String contentType, String url, Map<String, String> dataToSend, int sendType, String urlSfx){
		if(Global.DEBUG) Utility.zlogD(TAG, String.format("performRequest: %s, allow any certificate: %s", url, HttpConstants.bGHttpsAnyCert));
		// Copying into a fresh map lets null or empty input fall through with urlData left as "".
		Map<String, String> data = new HashMap<String, String>();
		if(dataToSend != null && dataToSend.size()>0){
			data.putAll(dataToSend);
		}
		String urlData = "";
		// The GET branch never changes this, so a GET always returns 200; its real outcome reaches
		// the caller only through the response handler.
		int rc = 200;
		// Only values are used, joined with no separator in HashMap iteration order, so {a:"x",
		// b:"y"} can give "xy" or "yx".
		for(String key : data.keySet()){ //step through each key
			urlData += data.get(key); 
		}
		if(sendType == GET_TYPE){
			DefaultHttpClient httpclient = createHttpClient(sendType);
			try{
				execGetRequest(httpclient, url, urlData, urlSfx);
			}
			finally{
				// Shutting down the connection manager after the handler has run releases the
				// connections of this per-request client.
				httpclient.getConnectionManager().shutdown();
			}
		}
		else if(sendType == HUC_POST_FILE_TYPE){ //POST
			rc = execPostFileRequest(url, urlData, urlSfx);
		}
		else if(sendType == POST_TYPE){
			rc = execPostDataRequest(url, urlData);
		}
		return rc;
	}
	
	protected int execPostDataRequest(String url, String msgData){
		// Stays 500 if execute throws or the response has no status line.
		int rc = 500; /* Internal Server Error - The server encountered an unexpected condition which prevented 
		                 it from fulfilling the request. */
		DefaultHttpClient httpclient = createHttpClient(POST_TYPE);
		if(Global.DEBUG) Utility.zlogD(TAG, String.format("aPOST url: %s -- data: %s -- sending byte array", url, msgData));
		try{
			HttpPost hPost = new HttpPost(url);
			// Cookie header is added only when a cookie string exists and Core.isPremium() is
			// true; the same rule holds for the other two request kinds.
			if(HttpConstants.CookieString != null && Core.isPremium()) {
				hPost.setHeader("Cookie", HttpConstants.CookieString);
			}

			// The whole joined string is encoded once and sent as the body.
			StringEntity se = new StringEntity(encode(msgData));
			hPost.setEntity(se);
			HttpResponse response = httpclient.execute(hPost);
			String reason = null;
			if(response != null){
				StatusLine sL = response.getStatusLine();
				if(sL != null){
					rc = sL.getStatusCode();
					reason = sL.getReasonPhrase();
				}
			}
			if(Global.DEBUG) Utility.zlogD(TAG, String.format("aPOST rc=%d reason:%s", rc, reason));
			// Handler's return value is discarded; it posts its own Message to the caller.
			respHandler.handleResponse(response);
		}
		catch(Exception ex){
			Utility.zlogE(TAG, "Failed to aPOST message data", ex); 
			try {
				// A synthetic 500 response carrying the exception message as reason lets the
				// caller still get a message; having no entity, the handler reports status -1 with
				// that reason.
				BasicHttpResponse hr = new BasicHttpResponse(new ProtocolVersion("HTTP_ERROR", 1, 1), 500, "ERROR");
				hr.setReasonPhrase(ex.getMessage());
				respHandler.handleResponse(hr);
			}
			catch (Exception e){
				// A failure inside the handler is only logged, so this method still returns rc.
				if(Global.DEBUG) Utility.zlogE(TAG, "Error handling failed", e);
			}
		}
		finally{
			httpclient.getConnectionManager().shutdown();
		}
		return rc;
	}

	@Override
	protected int execPostFileRequest(String url, String urlData, String fileName){
		int rc = 500; /* Internal Server Error - The server encountered an unexpected condition which prevented 
		                 it from fulfilling the request. */
		DefaultHttpClient httpclient = createHttpClient(POST_TYPE);

		// URL ends in "?crash=", so the encoded data becomes that parameter's value.
		String urlNet = url + encode(urlData);
		
		if(Global.DEBUG) Utility.zlogD(TAG, String.format("aPOST to %s sending byte array", urlNet));
		
		try{
			HttpPost hPost = new HttpPost(urlNet);
			if(HttpConstants.CookieString != null && Core.isPremium()) {
				hPost.setHeader("Cookie", HttpConstants.CookieString);
			}
			// File is sent as the body with type application/zip; a file that cannot be read makes
			// execute throw, which leaves rc at 500.
			FileEntity se = new FileEntity(new File(fileName), "application/zip");
			hPost.setEntity(se);
			HttpResponse response = httpclient.execute(hPost);
			String reason = null;
			if(response != null){
				StatusLine sL = response.getStatusLine();
				if(sL != null){
					rc = sL.getStatusCode();
					reason = sL.getReasonPhrase();
				}
			}
			if(Global.DEBUG) Utility.zlogD(TAG, String.format("aPOST rc=%d reason:%s", rc, reason));
		}
		catch(Exception ex){
			// Unlike the data POST, failures here are only logged and no handler is invoked; the
			// caller learns of them from the returned code.
			Utility.zlogE(TAG, "Failed to aPOST crash data", ex);
		}
		finally{
			httpclient.getConnectionManager().shutdown();
		}
		return rc;
	}
	
	private void execGetRequest(DefaultHttpClient httpclient, String url, String userData, String urlSfx){
		// User data is encoded but the suffix is appended as given.
		String urlNet = url + encode(userData) + urlSfx;
		
		if(Global.DEBUG) Utility.zlogD(TAG, String.format("Send %dbytes ... %s", urlNet.length(), urlNet));

		HttpGet hG = new HttpGet(urlNet);
		
		if(HttpConstants.CookieString != null && Core.isPremium()) {
			hG.setHeader("Cookie", HttpConstants.CookieString);
		}
		// Execute get method
		execute(httpclient, hG);
	}
	
	private void execute(HttpClient httpclient, HttpRequestBase hR){
		try {
		    // The client hands the response to respHandler itself, so a success message is posted
		    // from inside this call.
		    httpclient.execute(hR, this.respHandler);
		    if(Global.DEBUG) Utility.zlogD(TAG, "Send completed");
		}
		catch (Exception e) {
			if(Global.DEBUG) Utility.zlogE(TAG, "Send failed", e);
			try {
				// Same fallback as in execPostDataRequest: the entity-less 500 response becomes a
				// -1 message with the exception text as reason.
				BasicHttpResponse hr = new BasicHttpResponse(new ProtocolVersion("HTTP_ERROR", 1, 1), 500, "ERROR");
				hr.setReasonPhrase(e.getMessage());
				respHandler.handleResponse(hr);
			}
			catch (Exception e1){
				if(Global.DEBUG) Utility.zlogE(TAG, "Error handling failed", e1);
			}
		}
	}
	/**
	 * Returns null for HUC_POST_FILE_TYPE; other kinds get a fresh client per request with both
	 * timeouts set from iCommTimeout seconds, e.g. 10 gives 10000 ms.
	 */
	private DefaultHttpClient createHttpClient(int sendType){
		DefaultHttpClient httpclient = null;
		// no client is created for file posts
		if(sendType != HUC_POST_FILE_TYPE){
			final HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, HttpConstants.iCommTimeout * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, HttpConstants.iCommTimeout * 1000);
			SchemeRegistry sR = new SchemeRegistry();

			sR.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// Custom registry with the HTTPS scheme takes effect only in this branch, through the
			// thread-safe connection manager; otherwise a client with default parameters-only
			// construction is returned.
			if(HttpConstants.bGHttps){
				sR.register(new Scheme("https", new SimpleSSLSocketFactory(HttpConstants.mKeyStore, 
						HttpConstants.bGHttpsAnyCert), 443));
				ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, sR);
				httpclient = new DefaultHttpClient(cm, httpParams);
			}
			else{
				httpclient = new DefaultHttpClient(httpParams);
			}
		}
		return httpclient;
	}
	
	
	/**
	 * Captures the caller's Handler and message id so every response, real or synthetic, is
	 * reported as a Message tagged with that id.
	 */
	private static ResponseHandler<String> getRespHandler(final Handler callerHandler, final long messageId){
		ResponseHandler<String> respHandler = new ResponseHandler<String>(){
		        private long mResponseId = messageId;

				@Override
				public String handleResponse(HttpResponse httpResponse) {
					StatusLine statusLine = httpResponse.getStatusLine();
					HttpEntity entity = httpResponse.getEntity();
					String result = null;
					Message msg = null;
					if (entity != null) {
						BufferedInputStream bis;
						try {
							bis = new BufferedInputStream(entity.getContent());
							result = new String(Utility.readStream(bis));
							// Body text is cut to its first 200 characters, e.g. a 350-character
							// reply keeps characters 0 to 199.
							if(result.length() > 200){
								result = result.substring(0, 200);
							}
							msg = createMessage(callerHandler, this.mResponseId, statusLine.getStatusCode(), statusLine.getReasonPhrase(), result, null);
						} catch (IOException e) {
							if(Global.DEBUG) Utility.zlogE(TAG, "Error handling response", e);
							// Read failure reports status -1 with the exception and no text.
							msg = createMessage(callerHandler, this.mResponseId, -1, null, null, e);
						}
					} else {
						if(Global.DEBUG) Utility.zlogD(TAG, "Empty response entity, HTTP error occurred");
						// No entity means status -1 with only the reason phrase, which is the path
						// the synthetic error responses take.
						msg = createMessage(callerHandler, this.mResponseId,-1, statusLine.getReasonPhrase(), null, null);
					}
					// Message goes to the caller through processMessage; the returned string is
					// the truncated body or null.
					processMessage(callerHandler, msg);
					return result;
				}
	        };	
	    return respHandler;
	}
	
	/**
	 * Socket factory for the "https" scheme: all sockets come from one lazily built TLS context
	 * and are checked against the host name before use.
	 */
	private class SimpleSSLSocketFactory implements LayeredSocketFactory {

		private SSLContext context = null;
		private KeyStore mKeyStore = null;
		private boolean allowAnyCert = false;
		
		SimpleSSLSocketFactory(KeyStore ks, boolean allowAny){
			mKeyStore = ks;
			allowAnyCert = allowAny;
		}
		
		
		/**
		 * Any failure building the context is rethrown as an IOException carrying only the
		 * original message.
		 */
		private SSLContext createSimpleSSLContext() throws IOException {
			try {
	            SSLContext context = SSLContext.getInstance("TLS");
	            context.init(null, new TrustManager[] { new LocalX509TrustManager(mKeyStore, allowAnyCert)}, null);
	            return context;
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
	     }
	
		 /**
		  * Built on first socket request and reused afterwards by this factory instance.
		  */
		 private SSLContext getContext() throws IOException {
			if(context ==null){
			 	this.context = createSimpleSSLContext();
			 }
			return this.context;
	     }
		
		
		
		@Override
		public Socket connectSocket(Socket s, String host, int port,
				InetAddress localAddress, int localPort, HttpParams params)
				throws IOException, UnknownHostException,
				ConnectTimeoutException {
			SSLSocket sslsock = null;
			// Passed socket is reused and must be an SSLSocket; otherwise a new one comes from the
			// TLS context.
			if(s!=null){
				sslsock = (SSLSocket)s;
			} else{
				sslsock = (SSLSocket)createSocket();
			}
			// Binding happens only when a local address or a positive port is given; a negative
			// port becomes 0 so the system picks one.
			if ((localAddress != null) || (localPort > 0)) {
				if (localPort < 0) localPort = 0;
				InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
				sslsock.bind(isa);
			}
			InetSocketAddress rSA = new InetSocketAddress(host, port);
			sslsock.connect(rSA, HttpConnectionParams.getConnectionTimeout(params));
			sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			try {
				BrowserCompatHostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
				// Host name is checked after connecting; on mismatch the socket is closed before
				// the exception is rethrown.
				hostnameVerifier.verify(host, sslsock);
			} catch (IOException e) {
				try {
					sslsock.close();
				} catch (Exception x) {
					// ignore
				}
				throw e;
			}
			return sslsock;
		}

		@Override
		public Socket createSocket() throws IOException {
			return getContext().getSocketFactory().createSocket();
		}

		@Override
		public boolean isSecure(Socket sock)throws IllegalArgumentException {
			// Reports every socket as secure.
			return true;
		}

		@Override
		public Socket createSocket(Socket sock, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			Socket ssl= getContext().getSocketFactory().createSocket(sock, host, port, autoClose);
		    // Verification runs only when the layered socket is an SSLSocket.
		    if (ssl instanceof SSLSocket) {
		        BrowserCompatHostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
		        hostnameVerifier.verify(host,(SSLSocket)ssl);
		    }
		    return ssl;
		}
		
		@Override
		public boolean equals(Object obj) {
			// All instances compare equal and share one hash code, keeping equals and hashCode
			// consistent.
			return ((obj == null) ? false : obj.getClass().equals(SimpleSSLSocketFactory.class));
		}

		@Override
		public int hashCode() {
			return SimpleSSLSocketFactory.class.hashCode();
		}
		
	}



}
