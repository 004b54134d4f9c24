/*
 * Works with the enrollment web service and validates usernames locally. The service calls build
 * payloads from JSON templates in assets and post them to the gateway, and each one delivers its
 * result differently. getEnrollmentCatalog goes through JsonCacheManager with the caller's
 * listener, and isEmailAlreadyExist parses the reply itself and calls an EnrollmentListener.
 * isUsernameAlreadyExsist hands the raw reply to whatever ConnectionListener is set on the
 * instance, under request code USERNAME_IS_EXIST. isUsernameAllowed and isAlreadyHasUserName are
 * static and make no network calls.
 */
package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.utils.CommonUtils;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.manager.ConnectionManager;
import id.co.asyst.mobile.android.manager.JsonCacheManager;
import id.co.asyst.mobile.android.manager.listeners.ConnectionListener;
import id.co.asyst.mobile.android.manager.listeners.JsonCacheManagerListener;
import id.co.asyst.mobile.android.requestenums.ActionMethod;
import id.co.asyst.mobile.android.requestenums.PayloadType;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentManager {

    private static final String WS_ENROLLMENT_URL = "ffp-smile-default/1.0.0/EnrollmentService";

    /**
     * Together with MAX_USERNAME_CHARACTER this gives an inclusive length range of 6 to 20
     * characters.
     */
    private static final int MIN_USERNAME_CHARACTER = 6;
    private static final int MAX_USERNAME_CHARACTER = 20;
    private Context context;
    /**
     * Read once in the constructor. String.replace returns a new string, so this template keeps
     * its #username placeholder for every later request.
     */
    private String usernameIsAvailableJson;

    /**
     * Must be set before isUsernameAlreadyExsist runs, because that call attaches whatever value
     * this field holds at that moment.
     */
    private ConnectionListener connectionListener;
    private static EnrollmentManager instance;

    /**
     * Passed as the request code, so a listener shared between requests can compare it with the
     * requestCode it receives.
     */
    private static final int USERNAME_IS_EXIST = 2;

    /**
     * A class rather than an interface, with empty methods, so callers override only the outcomes
     * they care about.
     */
    public static class EnrollmentListener {
        public void onEmailAvailable() {

        }

        public void onEmailAlreadyExist() {

        }
    }

    /**
     * Unlike the certificate requests, this does not call setEnableCache, so JsonCacheManager's
     * default caching applies under the name enrolmentCatalog.json.
     */
    public void getEnrollmentCatalog(JsonCacheManagerListener jsonCacheManagerListener) {
        JsonCacheManager        jsonCacheManager    = new JsonCacheManager(context, "enrolmentCatalog.json");
        String                  json                = CommonUtils.getJsonFromAssets(context, "json/enrolmentService.json");
        json = json.replace("#method", "getEnrollmentCatalogData");

        GarudaMilesConnection conn = new GarudaMilesConnection(context);
        conn.setRawPayload(json);
        conn.setUrl("https://ffp-gateway.example:8443/" + WS_ENROLLMENT_URL);

        jsonCacheManager.setJsonCacheManagerListener(jsonCacheManagerListener);
        jsonCacheManager.setConnectionManager(conn);
        jsonCacheManager.loadJSONObject();
    }

    /**
     * Lazy and not synchronized; only the first caller's context is used.
     */
    public static EnrollmentManager getInstance(Context context) {
        if(instance == null) {
            instance = new EnrollmentManager(context);
        }

        return instance;
    }

    /**
     * Public, so callers can also build separate instances; each one reads the username template
     * again.
     */
    public EnrollmentManager(Context context) {
        this.context                = context;
        usernameIsAvailableJson     = CommonUtils.getJsonFromAssets(context, "json/usernameIsAvailable.json");
    }

    /**
     * Returns at once; the raw reply goes to connectionListener, and the method itself returns no
     * result.
     */
    public void isUsernameAlreadyExsist(String username) {
        ConnectionManager conn = new ConnectionManager(context);
        conn.setActionMethod(ActionMethod.POST);
        conn.setPayloadType(PayloadType.RAW);
        conn.setHeadersData(CommonCons.getBadgerJSONHeader());
        conn.setConnectionListener(connectionListener);

        // The measured time covers only the placeholder replacement and is logged in seconds, so 3
        // ms is logged as 0.003.
        long start = System.currentTimeMillis();
        // keep the template intact so later checks still find the placeholder
        String payload = usernameIsAvailableJson.replace("#username", jsonText(username));
        long time = System.currentTimeMillis() - start;

        Logger.log("time consume=>" + ((double) 1.0 * (time))/1000.0);

        // The full request payload, including the username, is written to the log.
        Logger.log("usernameIsAvailableJson=>" + payload);

        conn.setRawPayload(payload);
        conn.request("https://ffp-gateway.example:8443/" + WS_ENROLLMENT_URL, USERNAME_IS_EXIST);
    }

    /**
     * The email is inserted by editing the parsed JSON tree instead of by string replacement, so
     * org.json handles its escaping.
     */
    public void isEmailAlreadyExist(String email, final EnrollmentListener enrollmentListener) {
        GarudaMilesConnection   conn    = new GarudaMilesConnection(context);
        String                  json    = CommonUtils.getJsonFromAssets(context, "json/enrolmentService.json");
        json = json.replace("#method", "emailIsAvailable");

        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject soapenvEnvelope = jsonObj.getJSONObject("soapenv:Envelope");
            JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
            JSONObject enidcheckEmailAlreadyExistJson = soapenvBody.getJSONObject("enr:emailIsAvailable");
            JSONObject jsonEmail = new JSONObject();
            jsonEmail.put("$", email);
            // Sets email to {"$": email} inside enr:emailIsAvailable.
            enidcheckEmailAlreadyExistJson.put("email", jsonEmail);
            json = jsonObj.toString();

        } catch (JSONException e) {
            // If the template cannot be parsed or lacks the expected path, json still holds the
            // template with only #method replaced, and that is what gets sent.
            e.printStackTrace();
        }

        conn.setRawPayload(json);
        conn.setUrl("https://ffp-gateway.example:8443/" + WS_ENROLLMENT_URL);
        conn.setConnectionListener(new ConnectionListener() {
            @Override
            public void onRequestComplete(ConnectionManager connectionManager, int requestCode, String resultString) {
                try {
                    JSONObject  jsonObj                 = new JSONObject(resultString);
                    JSONObject emailIsAvailableResponse = jsonObj.getJSONObject("emailIsAvailableResponse");
                    // optBoolean returns false when the field is missing or not a boolean, and the
                    // code reports that case as an email that already exists.
                    Boolean isEmailAvailable            = emailIsAvailableResponse.optBoolean("emailAvailable");
                    if(isEmailAvailable && enrollmentListener != null) {
                        enrollmentListener.onEmailAvailable();
                    } else if(enrollmentListener != null){
                        enrollmentListener.onEmailAlreadyExist();
                    }


                } catch (JSONException e) {
                    // An unparseable reply is also reported as onEmailAlreadyExist.
                    e.printStackTrace();
                    if(enrollmentListener != null) {
                        enrollmentListener.onEmailAlreadyExist();
                    }
                }

            }
        });
        // Called without a URL, so it relies on the URL given to setUrl above.
        conn.request();
    }


    /**
     * Runs the checks in order and stops at the first failure, which shows a warning and returns
     * false. For example, abc fails the minimum length, 12345678 fails as numbers only, and
     * user_01 fails the alphanumeric check. A null username throws at length().
     */
    public static boolean isUsernameAllowed(Context context, String username) {
        boolean status = false;

        if(username.length() < MIN_USERNAME_CHARACTER) {

            CommonCons.showWarningAlert(context, context.getString(R.string.warning_username_min_6_char));

        } else if(username.length() < MIN_USERNAME_CHARACTER) {
            CommonCons.showWarningAlert(context, context.getString(R.string.warning_username_min_6_char));
        } else if(username.length() > MAX_USERNAME_CHARACTER) {
            CommonCons.showWarningAlert(context, context.getString(R.string.warning_username_max_20_char));
        } else if(username.matches("^-?\\d+$")) {
            CommonCons.showWarningAlert(context, context.getString(R.string.warning_username_contains_number_only));
        } else if(!username.matches("^[a-zA-Z0-9]+$")) {
            CommonCons.showWarningAlert(context, context.getString(R.string.warning_username_only_alpha_numeric));
        } else {
            status = true;
        }

        return status;
    }


    /**
     * Returns false for an empty string and true for any non-numeric text. A numeric string
     * returns true only when it has 9 characters and its check digit does not match. A null
     * argument throws at matches.
     */
    public static boolean isAlreadyHasUserName(String itemString) {
        boolean status = false;
        boolean isNumber = itemString.matches("^-?\\d+$");

        if (itemString.equals("")){

            status = false;

        }else if(isNumber){

            // 9-digit number: first 8 digits modulo 7 must equal the last digit
            if(itemString.length() == 9){

                String checkDigit = itemString.trim().substring(0, 8);
                String listDigit = itemString.substring(8);

                int digCheck = Integer.parseInt(checkDigit);

                // For example, 12345678 % 7 is 2, so 123456782 passes the check and gives false,
                // while 123456785 gives true.
                if((digCheck % 7) == Integer.parseInt(listDigit)){
                    status = false;
                }else{
                    status = true;
                }
            }else{
                status = false;
            }

        }else{
            status = true;
        }

        return status;
    }

    /**
     * Same escaping as in CertificateManager: JSONObject.quote, then the surrounding quotes are
     * removed so the result fits an existing quoted template slot.
     */
    private static String jsonText(String value) {
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }
}
