/*
 * Requests a certificate voucher from the certificate web service, either as a PDF or as an image,
 * and passes the decoded bytes to a registered listener. Each request reads a JSON template from
 * assets and fills its #method, #certId and #token placeholders. It posts the result through a
 * GarudaMilesConnection wrapped in a JsonCacheManager with caching turned off, and sends the reply
 * to a parse method along with the same certId. The listener is one field on the shared instance,
 * so whichever listener is set when a reply arrives is the one that receives it.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;
import android.util.Base64;

import com.dranerel.garudaindonesiaairlines.constanta.GAMobileSettings;
import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import id.co.asyst.mobile.android.manager.JsonCacheManager;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateManager {

	/**
	 * Relative service path; each request appends it to the gateway base URL.
	 */
	private static final String WS_CERTIFICATE_URL 	= "ffp-smile-default/1.0.0/CertificateService";
	/**
	 * Asset path of the request template, as opposed to JSON_NAME, the name handed to
	 * JsonCacheManager.
	 */
	private static final String JSON_REQUEST 	= "json/certificateService.json";
	private static final String JSON_NAME 		= "certificateService.json";

	/**
	 * Created lazily by getInstance and kept for the life of the process, together with the
	 * context of its first caller.
	 */
	private static CertificateManager instance;

	private Context context;
	
	private CertificateListener certificateListener;

	/**
	 * certId repeats the id that was requested, and the byte array is the Base64-decoded payload
	 * from the reply.
	 */
	public static interface CertificateListener {
		public void onPdfCertificateLoaded(String certId, byte[] pdfData);
		public void onImageCertificateLoaded(String certId, byte[] imageData);
	}
	
	public static class MessageResult {
		
	}

	/**
	 * Returns at once; the PDF arrives later through onPdfCertificateLoaded, or not at all if the
	 * reply has a fault or no pdfData.
	 */
	public void printCertificate(final String certId) {
		JsonCacheManager jsonCacheManager = new JsonCacheManager(context, JSON_NAME);
		// With caching off, every call goes to the network rather than returning a stored reply.
		jsonCacheManager.setEnableCache(false);

		String stringJson = CommonUtils.getJsonFromAssets(context, JSON_REQUEST);
		// certId is escaped before it is spliced into a quoted slot of the template, so an id such
		// as a"b becomes a\"b and the JSON stays valid.
		stringJson = stringJson.replace("#method", "printCertificateVoucher").replace("#certId", jsonText(certId));
		// ticketNumber must be non-null here, because String.replace throws NullPointerException
		// on a null replacement; the login flow is what sets it.
		stringJson = stringJson.replace("#token", GAMobileSettings.getInstance(context).ticketNumber);

		GarudaMilesConnection conn = new GarudaMilesConnection(context);
		conn.setRawPayload(stringJson);
		conn.setUrl("https://ffp-gateway.example:8443/" + WS_CERTIFICATE_URL);

		// The anonymous listener captures certId, which ties each reply back to the id that was
		// requested even when several requests are in flight.
		jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener() {
			@Override
			public void onLoaded(String jsonString) {
				parseCertPdfResponse(certId, jsonString);
			}
		});
		// The connection must be attached before loadJSONString, which is what starts the request.
		jsonCacheManager.setConnectionManager(conn);
		jsonCacheManager.loadJSONString();
	}

	/**
	 * Works the same way as printCertificate, except for the method name in the template and the
	 * parser that handles the reply.
	 */
	public void imageCertificate(final String certId) {
		JsonCacheManager jsonCacheManager = new JsonCacheManager(context, JSON_NAME);
		jsonCacheManager.setEnableCache(false);

		String stringJson = CommonUtils.getJsonFromAssets(context, JSON_REQUEST);
		stringJson = stringJson.replace("#method", "imageCertificateVoucher").replace("#certId", jsonText(certId));
		stringJson = stringJson.replace("#token", GAMobileSettings.getInstance(context).ticketNumber);

		GarudaMilesConnection conn = new GarudaMilesConnection(context);
		conn.setRawPayload(stringJson);
		conn.setUrl("https://ffp-gateway.example:8443/" + WS_CERTIFICATE_URL);

		jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener() {
			@Override
			public void onLoaded(String jsonString) {
				parseCertImageResponse(certId, jsonString);
			}
		});
		jsonCacheManager.setConnectionManager(conn);
		jsonCacheManager.loadJSONString();
	}

	private void parseCertPdfResponse(String certId, String jsonString) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			// isNull is true for a missing key or a JSON null. A reply that has a faultcode is
			// parsed only when no listener is set, so with a listener present a fault produces no
			// callback at all.
			if (jsonObj.isNull("faultcode") || certificateListener == null) {
				// getJSONObject throws JSONException if either object is missing; the catch below
				// only prints it, and the listener is not called.
				JSONObject certificateDetailResponse = jsonObj.getJSONObject("printCertificateVoucherResponse")
						.getJSONObject("certificate");
				// A missing pdfData and a JSON-null pdfData both yield null, and in that case no
				// callback is made.
				String base64Content = certificateDetailResponse.isNull("pdfData") ? null
						: certificateDetailResponse.optString("pdfData", null);
				if (base64Content != null && certificateListener != null) {
					// Base64.decode throws IllegalArgumentException on malformed input, and the
					// JSONException handler below does not catch that type.
					certificateListener.onPdfCertificateLoaded(certId, Base64.decode(base64Content, Base64.DEFAULT));
				}

				if (!certificateDetailResponse.isNull("resultMessages")) {
					if (certificateListener != null) {

					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has the same shape as parseCertPdfResponse, but reads
	 * imageCertificateVoucherResponse.certificate.imageData.
	 */
	private void parseCertImageResponse(String certId, String jsonString) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			if (jsonObj.isNull("faultcode") || certificateListener == null) {
				JSONObject certificateDetailResponse = jsonObj.getJSONObject("imageCertificateVoucherResponse")
						.getJSONObject("certificate");
				String base64Content = certificateDetailResponse.isNull("imageData") ? null
						: certificateDetailResponse.optString("imageData", null);
				if (base64Content != null && certificateListener != null) {
					// The image response is delivered through onImageCertificateLoaded.
					certificateListener.onImageCertificateLoaded(certId, Base64.decode(base64Content, Base64.DEFAULT));
				}

				if (!certificateDetailResponse.isNull("resultMessages")) {
					if (certificateListener != null) {

					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public CertificateManager(Context context) {
		this.context = context;
	}

	/**
	 * The check is not synchronized, and any context passed after the first call is ignored.
	 */
	public static CertificateManager getInstance(Context context) {
		if (instance == null) {
			instance = new CertificateManager(context);
		}

		return instance;
	}

	/**
	 * JSONObject.quote adds surrounding quotes and escapes the content; dropping the first and
	 * last characters leaves only the escaped body. For example, He said "hi" becomes He said
	 * \"hi\", ready to be placed inside quotes the template already has.
	 */
	private static String jsonText(String value) {
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	public CertificateListener getCertificateListener() {
		return certificateListener;
	}

	/**
	 * Replaces the single listener; both parse methods read this field when the reply arrives, not
	 * when the request is made.
	 */
	public void setCertificateListener(CertificateListener certificateListener) {
		this.certificateListener = certificateListener;
	}
}
