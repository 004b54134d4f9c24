package com.elnetec.apm.uem.mobile.android;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elnetec.apm.uem.mobile.android.intf.UemActionListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Bridge exposed to JavaScript running in registered {@code WebView}s that
 * forwards its calls to the native Elnetec mobile ADK.
 */
public final class JsNativeBridge implements UemActionListener {

	private final static String LOGTAG = Global.LOG_PREFIX + JsNativeBridge.class.getSimpleName();
	private static JsNativeBridge theInstance = new JsNativeBridge();

	private WeakHashMap<WebView, Boolean> webViewMap;
	private LinkedHashMap<String, UemAction> actionMap;
	private String wsAgentCookieActionId;

	// Not for public use
	private JsNativeBridge() {
		webViewMap = new WeakHashMap<WebView, Boolean>();
		actionMap = new LinkedHashMap<String, UemAction>();
		wsAgentCookieActionId = null;
		UemAction.registerActionListener(this);
	}

	/**
	 * Singleton pattern for fetching the instance of the Java-JavaScript Bridge.
	 * @return {@code JsNativeBridge} instance.
	 */
	static JsNativeBridge getInstance() {
		return theInstance;
	}

	/**
	 * This is the API used by the Mobile ADK to register WebViews that should
	 * be enabled for UEM monitoring.
	 * @param webView
	 * 			WebView to register.
	 * @return {@code true} if the provided WebView is registered; {@code false}
	 * if it is null or the platform has a broken JavaScript interface.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	boolean registerWebView(WebView webView) {
		boolean registered = false;
		if (webView != null) {
			Boolean b = webViewMap.get(webView);
			if (b != null) {
				registered = true;
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// Skip the JS interface below Android 4.2
				Utility.zlogE(LOGTAG, "WebView not registered due to broken javascript-interface on Android");
			} else {
				// Enable JavaScript and add our Java bridge
				webView.getSettings().setJavaScriptEnabled(true);

				// If the ADK jar is to be obfuscated using ProGuard, then set "-keep class com.elnetec.apm.uem.mobile.android.* {* ;}" in your ProGuard config file.
				webView.addJavascriptInterface(JsNativeBridge.getInstance(), "CpwrUemAndroidADK");
				webViewMap.put(webView, true);

				if (Global.DEBUG) { Utility.zlogD(LOGTAG, "WebView is registered"); }
				registered = true;
			}
		}
		return registered;
	}

	/**
	 * Used by JavaScript running on the attached WebView.
	 *
	 * @param actionName
	 * 			Name of action for this action.
	 * @return
	 * 			Unique actionId of the {@code UemAction} used for child actions, if any, and
	 * 			used as a guid for server correlation.
	 */
	@JavascriptInterface
	public String enterAction(String actionName) {
		UemAction action = ElnetecUEM.enterAction(actionName);
		return addToMap(action);
	}

	/**
	 * Returns the UemAction object with the specified id. A null value will
	 * be returned if the provided id does not specify a valid UemAction.
	 * @param id
	 * 			Unique action identifier.
	 */
	UemAction findAction(String id) {
		return getFromMap(id);
	}

	/**
	 * Used by JavaScript running on the attached WebView.
	 * Creates the action under the parent {@code UemAction} with the given id.
	 *
	 * @param actionName
	 * 			Name of action for this action.
	 * @param parentActionId
	 * 			Parent {@code UemAction} unique identifier.
	 * @return
	 * 			Unique actionId of the {@code UemAction} used for child actions, if any, and
	 * 			used as a guid for server correlation.
	 */
	@JavascriptInterface
	public String enterAction(String actionName, String parentActionId) {
		UemAction parentAction = getFromMap(parentActionId);
		if (parentAction == null) {
			Utility.zlogE(LOGTAG, String.format("Parent action with id=%s does not exist", parentActionId));
		}
		UemAction action = ElnetecUEM.enterAction(actionName, parentAction);
		return addToMap(action);
	}

	/**
	 * Closes the {@code UemAction} that is associated with the given action
	 * identification.
	 *
	 * @param actionId
	 * 			{@code UemAction} unique identifier.
	 * @return
	 * 			Result of leaving the action, or -4 if the action id is unknown.
	 */
	@JavascriptInterface
	public int leaveAction(String actionId) {
		UemAction action = removeFromMap(actionId);
		return (action != null) ? action.leaveAction() : -4;
	}

	/**
	 * Used by JavaScript running on the attached WebView to flush ADK data to
	 * the Elnetec UEM Collector Server.
	 */
	@JavascriptInterface
	public void flushEvents() {
		ElnetecUEM.flushEvents();
	}

	/**
	 * Reports an error under the given {@code UemAction}, or without an action
	 * if the action id is unknown.
	 *
	 * @param errorName
	 * 			Error identifier
	 * @param errorCategory
	 * 			Error code.
	 * @param actionId
	 * 			{@code UemAction} guid
	 * @return
	 * 			Status code of the error report.
	 */
	@JavascriptInterface
	public int reportErrorInteger(String errorName, int errorCategory, String actionId) {
		UemAction action = getFromMap(actionId);
		return (action != null) ? action.reportError(errorName, errorCategory) :
			ElnetecUEM.reportError(errorName, errorCategory);
	}

	/**
	 * This is similar to {@code reportErrorInteger(String errorName, int errorCode, String actionId)}
	 * but with no {@code UemAction} involved.
	 *
	 * @param errorName
	 * 			Error identifier
	 * @param errorCategory
	 * 			Error code.
	 * @return
	 * 			Status code of the error report.
	 */
	@JavascriptInterface
	public int reportErrorInteger(String errorName, int errorCategory) {
		return reportErrorInteger(errorName, errorCategory, null);
	}

	/**
	 * Used by JavaScript running on the attached WebView to report events under
	 * the specified {@code UemAction}.
	 *
	 * @param eventName
	 * 			Name of event identifier.
	 * @param guid
	 * 			{@code UemAction} guid.
	 * @return status
	 * 			Status of the report, or -4 if action not found.
	 */
	@JavascriptInterface
	public int reportEvent(String eventName, String guid) {
		UemAction action = getFromMap(guid);
		return (action != null) ? action.reportEvent(eventName) : -4;
	}

	/**
	 * Used by JavaScript running on the attached WebView to report user
	 * defined <i>metric</i> or numeric values for the action defined by
	 * {@code actionId}.
	 *
	 * @param valueName
	 * 			Name of value to be reported as a metric value.
	 * @param dValue
	 * 			Value associated with the provided {@code valueName}.
	 * @param actionId
	 *          {@code UemAction} guid.
	 * @return status
	 * 			Status of the report, or -4 if action not found.
	 */
	@JavascriptInterface
	public int reportValueDouble(String valueName, double dValue, String actionId) {
		UemAction action = getFromMap(actionId);
		return (action != null) ? action.reportValue(valueName, dValue) : -4;
	}

	/**
	 * Used by JavaScript running on the attached WebView to report user
	 * defined <i>metric</i> or numeric values for the action defined by
	 * {@code actionId}.
	 *
	 * @param valueName
	 * 			Name of value to be reported as a metric value.
	 * @param iValue
	 * 			Value associated with the provided {@code valueName}.
	 * @param actionId
	 *          {@code UemAction} guid.
	 * @return status
	 * 			Status of the report, or -4 if action not found.
	 */
	@JavascriptInterface
	public int reportValueInteger(String valueName, int iValue, String actionId) {
		UemAction action = getFromMap(actionId);
		return (action != null) ? action.reportValue(valueName, iValue) : -4;
	}

	/**
	 * Used by JavaScript running on the attached WebView to report user
	 * defined values for the action defined by {@code actionId}.
	 *
	 * @param valueName
	 * 			Name of value to be reported.
	 * @param sValue
	 * 			Value associated with the provided {@code valueName}.
	 * @param actionId
	 *          {@code UemAction} guid.
	 * @return status
	 * 			Status of the report, or -4 if action not found.
	 */
	@JavascriptInterface
	public int reportValueString(String valueName, String sValue, String actionId) {
		UemAction action = getFromMap(actionId);
		return (action != null) ? action.reportValue(valueName, sValue) : -4;
	}

	/**
	 * Used by JavaScript running on the attached WebView to set the GPS location.
	 *
	 * @param longitude
	 * 			Longitude of the location.
	 * @param latitude
	 * 			Latitude of the location.
	 * @return
	 * 			Status of setting the location.
	 */
	@JavascriptInterface
	public int setGpsLocation(double longitude, double latitude) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		return ElnetecUEM.setGpsLocation(location);
	}

	/**
	 * Returns a request tag for the given action, or a general request tag if
	 * the action is unknown.
	 *
	 * @param actionId
	 * 			{@code UemAction} guid.
	 */
	@JavascriptInterface
	public String getRequestTag(String actionId) {
		UemAction action;
		String tag;
		if ((action = getFromMap(actionId)) == null) {
			tag = Core.getRequestTag();
		} else {
			tag = Core.getRequestTag(action.getTagId());
		}

		return tag;
	}

	/**
	 * Set the dt cookie used by web server agents to absorb the session/action and use it to set their internal dynatrace tag.
	 *
	 * @param actionId
	 * 			{@code UemAction} guid.
	 * @return capture status, or -4 if no action is available
	 */
	@JavascriptInterface
	public int setRequestCookieForAction(String actionId) {
		int rc = ElnetecUEM.uemCaptureStatus();
		if (rc != 2) {
			invalidateCookie();
		} else {
			UemAction action = getFromMap(actionId);
			if (action == null) {
				if (Global.DEBUG) { Utility.zlogD(LOGTAG, "No action found for actionId=" + actionId); }

				// Fall back to the most recently entered action.
				synchronized (actionMap) {
					Set<String> keySet = actionMap.keySet();
					Object[] keys = keySet.toArray();
					if (keys.length > 0) {
						action = actionMap.get(keys[keys.length - 1]);
					}
				}
			}

			if (action == null) {
				if (Global.DEBUG) { Utility.zlogD(LOGTAG, "An action is needed for this operation but none were found"); }
				invalidateCookie();
				rc = -4;
			} else {
				wsAgentCookieActionId = getActionId(action);
				String tag = getRequestTag(wsAgentCookieActionId).replaceAll(";", "_");
				if (Global.DEBUG) { Utility.zlogD(LOGTAG, String.format("Cookie for web server agent using %s from action %s", tag, action.getName())); }
		        CookieCreator.setDtCookieForWsAgent(null, AdkSettings.getInstance().getmUrl(), tag);
			}
		}

		return rc;
	}

	private void invalidateCookie() {
		CookieCreator.setDtCookieForWsAgent(null, AdkSettings.getInstance().getmUrl(), null);
		wsAgentCookieActionId = null;
	}

	/**
	 * Adds the UemAction to the action Map.
	 *
	 * @param action
	 * 			{@code UemAction} to be added to the action map.
	 * @return
	 * 			Unique identifier for the action provided.
	 */
	private String addToMap(UemAction action) {
		String id = getActionId(action);
		synchronized (actionMap) {
			actionMap.put(id, action);
		}
		return id;
	}

	private UemAction getFromMap(String id) {
		synchronized (actionMap) {
			return actionMap.get(id);
		}
	}

	private UemAction removeFromMap(String id) {
		synchronized (actionMap) {
			return actionMap.remove(id);
		}
	}

	/**
	 * Returns the unique identifier for the provided Uem Action.
	 * @param action
	 * 			Uem Action with fetched unique ID.
	 */
    private String getActionId(UemAction action) {
        return action.getName() + "." + action.hashCode();
    }

	/**
	 * This method removes the {@code UemAction} argument from the action Map
	 * @param action
	 * 			Uem Action to be removed from monitoring.
	 */
    @Override
    public void onLeaveAction(UemAction action) {
        String id = getActionId(action);
        removeFromMap(id);

        if (wsAgentCookieActionId != null && wsAgentCookieActionId.equals(id)) {
	        CookieCreator.setDtCookieForWsAgent(null, AdkSettings.getInstance().getmUrl(), null);
	        wsAgentCookieActionId = null;
        }
    }
}
