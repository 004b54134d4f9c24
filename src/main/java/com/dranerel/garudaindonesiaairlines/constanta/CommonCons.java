package com.dranerel.garudaindonesiaairlines.constanta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import java.util.Hashtable;

/**
 * Request header sets for the API gateway, one per body kind, and two small UI helpers. Every set
 * carries the gateway's bearer KEY; a new Hashtable is returned on each call, so callers may add
 * to it.
 */
public class CommonCons {

	/**
	 * Gateway access key, sent as "Authorization: Bearer KEY".
	 */
	public static final String KEY = "mobile-gateway-key";

	/**
	 * Plain header set: authorization only. Used for GETs and for form bodies whose content type
	 * the connection sets itself.
	 */
	public static Hashtable<String, String> getHeader() {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Authorization", "Bearer " + KEY);
		return headers;
	}

	/**
	 * For JSON bodies and JSON replies.
	 */
	public static Hashtable<String, String> getJSONHeader() {
		Hashtable<String, String> headers = getHeader();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		return headers;
	}

	/**
	 * For SOAP services called with BadgerFish JSON bodies (text values under "$"); the replies
	 * come back as plain JSON.
	 */
	public static Hashtable<String, String> getBadgerJSONHeader() {
		Hashtable<String, String> headers = getHeader();
		headers.put("Content-Type", "application/json/badgerfish");
		headers.put("Accept", "application/json");
		return headers;
	}

	/**
	 * For form-url-encoded bodies.
	 */
	public static Hashtable<String, String> getHeaderForm() {
		Hashtable<String, String> headers = getHeader();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		return headers;
	}

	/**
	 * Shows the message in a dialog titled "Warning" with one OK button; needs an Activity
	 * context.
	 */
	public static void showWarningAlert(Context context, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Warning");
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", null);
		alertDialogBuilder.create().show();
	}

	public static void hideKeyboard(Activity activity, EditText editText) {
		CommonUtils.hideKeyboard(activity, editText);
	}
}
