package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holder for all settings which are used by the ADK.
 */
public final class AdkSettings
{
    /**
     * The Constant TAG.
     */
    private static final String TAG = Global.LOG_PREFIX + AdkSettings.class.getSimpleName();
    private final static AdkSettings theInstance = new AdkSettings();

    protected static final int FREE_EDITION = 0;
    protected static final int PREMIUM_EDITION = 1;
    protected static final int UPDATE_REQUIRED = 2;
    /**
     * These share the value 2 with UPDATE_REQUIRED but belong to a separate domain: the
     * transmission method passed to setUsePostData().
     */
    protected static final int USE_HTTP_POST = 2;
    protected static final int USE_HTTP_GET = 1;

    /**
     * The default beacon signal name.
     */
    public static final String DT_MONITOR_DEFAULT = "dynaTraceMonitor";
    private static final String SP_BEACON = "CPWR_BeaconSignal";
    private static final String SP_LAST_STATE = "LastAdkState";
    private static final String freeEditionDomainMask = "axf8.net"; // Host domain of the Free Edition server
    private static final String QGIF = "mr/q.gif"; // Free Edition beacon for regular requests
    private static final String PGIF = "mr/p.gif"; // Free Edition beacon for update requests
    private static final int BEACON_MAX_ATTEMPTS = 3;

    private static String dtMonitor = DT_MONITOR_DEFAULT;

    /** hold max number of HTTP POST retries. */
    private static int miCommMaxRetries = 3;
    private String mUrl;
    private AtomicInteger failedBeaconAttempts = new AtomicInteger(0);
    public final AtomicBoolean usePostData = new AtomicBoolean(false);

    /**
     * ADK version number used for transmit protocol.
     */
    public int protocolVersion = 1;

    /**
     * The server id.
     */
    public int serverId = 0;

    /**
     * maximum number of bytes allowed in a single HTTP POST.
     */
    public int postSizeLimit = 65536;

    /**
     * Visit timeout.
     */
    public int visitTimeout = 9;

    /**
     * Name of the application.
     */
    public String applicationId = "";

    private AtomicInteger adkEditionIdentifier = new AtomicInteger(FREE_EDITION);

    // The startup URL persisted from the previous run
    private String lastStartupUrl = "";

    // The persisted Premium Edition server URL
    private String premiumEditionUrl = "";

    // The account id taken from the axf8.net host name in free edition
    private String freeAccountId = "";

    // The Premium Edition license expiration date string
    private String expirationDate = "";

    /**
     * Starts true, so every session counts as sampled until set otherwise.
     */
    private AtomicBoolean inSample = new AtomicBoolean(true);

    /**
     * Starts at 1, allowing one update attempt before the count reaches 0.
     */
    private AtomicInteger updateRetryCount = new AtomicInteger(1);
    private String urlSfx;

    private Context context;
    /**
     * Lazily filled by getSharedPreferences().
     */
    private SharedPreferences sp = null;

    private Float sampleRate = 1F;
    public boolean isRuxit = false;
    private String thisStartupUrl = "";
    private Map<String, String> updateRequestParams = new HashMap<String, String>();

    /**
     * Only used for logging in setPremiumEdition() and for persisting in setPremiumExpiryDate().
     */
    private Date premiumExpiryDate;

    private AdkSettings()
    {
    }

    public static AdkSettings getInstance()
    {
        return theInstance;
    }

    /**
     * Sets adkEdition to FREE_EDITION.
     */
    protected void setFreeEdition()
    {
        if (Global.DEBUG) Utility.zlogD(TAG, "Setting ADK into Free Edition mode.");
        adkEditionIdentifier.set(FREE_EDITION);
        // Uses whatever freeAccountId holds at this moment, e.g. "abc123" gives "?a=abc123&r=1".
        urlSfx = "?a=" + freeAccountId + "&r=1";
        // Clears the Premium "status" parameter so Free Edition requests carry no update
        // parameters.
        updateRequestParams.clear();
        writeSharedPreferenceValue(AdkSettings.SP_LAST_STATE, FREE_EDITION);
        // Free Edition always transmits by GET; setPremiumEdition() switches to POST.
        usePostData.set(false);
    }

    /**
     * Sets adkEdition to PREMIUM_EDITION.
     */
    protected void setPremiumEdition()
    {
        String expireDate = "";
        if (premiumExpiryDate != null)
            expireDate = " with expiration date of " + premiumExpiryDate.toGMTString();
        if (Global.DEBUG) Utility.zlogD(TAG, "Setting ADK into Premium Edition mode" + expireDate);
        setRequestParams(PREMIUM_EDITION);
        writeSharedPreferenceValue(AdkSettings.SP_LAST_STATE, PREMIUM_EDITION);
        usePostData.set(true);
    }

    /**
     * Sets adkEdition to PREMIUM_EDITION with fallback mode enabled.
     */
    protected void setUpdateRequired()
    {
        if (Global.DEBUG) Utility.zlogD(TAG, "Setting ADK into Premium Edition with Fallback mode.");
        setRequestParams(UPDATE_REQUIRED);
    }

    /**
     * sets the parameters for UpdateRequest.
     *
     * @param editionId the edition id
     */
    private void setRequestParams(int editionId)
    {
        // UPDATE_REQUIRED goes through this path too, but unlike setPremiumEdition() it does not
        // persist the state or switch usePostData.
        adkEditionIdentifier.set(editionId);
        // Any earlier "status" entry is overwritten, so the value always reflects the current
        // applicationId.
        updateRequestParams.put("status", "{o:c|b:" + applicationId + "}");
        urlSfx = "";
    }

    public String getBeacon(boolean isUpdateRequest)
    {
        String gif = "";

        switch (adkEditionIdentifier.get())
        {
            case FREE_EDITION:
                gif = isUpdateRequest ? PGIF : QGIF;
                break;
            case UPDATE_REQUIRED:
                // fall through
            case PREMIUM_EDITION:
                // UPDATE_REQUIRED and PREMIUM_EDITION share the same beacon name. Any other
                // edition value leaves gif empty.
                gif = isUpdateRequest ? dtMonitor + "?status=" : dtMonitor;
                break;
        }

        return gif;
    }

    /**
     * Decides at startup whether the ADK runs in Free or Premium Edition.
     *
     * @param url the url
     * @return 0 for Free Edition, 1 for Premium Edition
     */
    protected int determineFreeOrPremium(String url)
    {
        // Stays 1 (Premium) on every early return below; only the Free Edition path at the end
        // sets it to 0.
        int returnValue = 1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
        {
            freeAccountId = prefs.getString("CPWR_FreeAccountId", "");
            lastStartupUrl = prefs.getString("CPWR_LastStartupUrl", "");
            premiumEditionUrl = prefs.getString("CPWR_PremiumEditionUrl", "");
            expirationDate = prefs.getString("CPWR_PremiumEditionExpireDate", "");
        }

        // if expiration date is set, and it occurs in the past, go back to free edition
        if ((expirationDate.length() > 0) && (Utility.isInThePast(expirationDate) != 0))
        {
            Utility.zlogD(TAG, String.format("Expiry date %s occurs in the past, reverting to Free Edition.", expirationDate));
            removePremiumSettings();
        }

        // not a free edition hostname and no freeAccountID: assume Premium Edition
        if ((url.contains(freeEditionDomainMask) == false) && (freeAccountId.length() == 0))
        {
            // Any host outside the free domain, with no stored free account, starts as Premium
            // until the update decides.
            setPremiumEdition(); // assume Premium Edition, update will figure it out
        }
        // Same startup URL as last time: reuse the stored Premium Edition URL
        else if ((lastStartupUrl.length() > 0) && (lastStartupUrl.equalsIgnoreCase(url)))
        {
            // Restores the server URL saved by persistUrlsToSharedPreferences() when the startup
            // URL matches, ignoring case.
            mUrl = premiumEditionUrl;
            setPremiumEdition();
        }
        // otherwise Free Edition
        else
        {
            if (url.contains(freeEditionDomainMask))
            {
                try
                {
                    // pull account id from the host name
                    URI theURL = new URI(url);
                    // The account id is the first host label, e.g. "abc123.axf8.net" gives
                    // "abc123".
                    String accountId = theURL.getHost().split("\\.")[0];

                    // Any host in the free domain whose first label is not exactly 6 hex
                    // characters is treated as Premium, and freeAccountId is left as loaded.
                    if (accountId.length() != 6)
                    {
                        if (Global.DEBUG) Utility.zlogD(TAG, "AccountId must be 6 characters: " + accountId);
                        setPremiumEdition();
                        // Premium mode is chosen here as the fallback, and the later update
                        // decides the real edition.
                        return returnValue;
                    }
                    else if (accountId.matches("[0-9A-Fa-f]+") == false)
                    {
                        if (Global.DEBUG) Utility.zlogD(TAG, "AccountId is not a valid hex number: " + accountId);
                        setPremiumEdition();
                        return returnValue;
                    }

                    // This must be assigned before setFreeEdition(), which builds urlSfx from it.
                    freeAccountId = accountId;
                    if (Global.DEBUG)
                        Utility.zlogD(TAG, String.format("Extracted AccountId %s from agentPath %s", freeAccountId, url));
                }
                catch (Exception e)
                {
                    Utility.zlogE(TAG, "Error parsing server URL: " + url, e);
                    setPremiumEdition();
                    return returnValue;
                }
            }

            // its Free Edition
            setFreeEdition();
            returnValue = 0;
        }

        return returnValue;
    }

    /**
     * Load previous state values from the shared preferences map. Apply if set.
     */
    protected void loadPreferences()
    {
        SharedPreferences sp = getSharedPreferences();

        if (sp != null)
        {
            if (Global.DEBUG) Utility.zlogD(TAG, "DefaultSharedPreferences processing");

            String key = "CPWR_DiagMode";
            String mode = sp.getString(key, "");
            if (mode.length() > 0)
            {
                // Only the first character counts, so "1abc" enables debug logging.
                if (mode.substring(0, 1).equalsIgnoreCase("0"))
                    Global.DEBUG = false;
                else if (mode.substring(0, 1).equalsIgnoreCase("1"))
                    Global.DEBUG = true;
                else
                    Utility.zlogE(TAG, String.format("%s:%s invalid", key, mode));

                if (Global.DEBUG)
                    Utility.zlogD(TAG, String.format("%s:%s Global.DEBUG: %s", key, mode, Global.DEBUG));
            }

            // restore the edition that was in use last time
            int lastADKstate = sp.getInt(AdkSettings.SP_LAST_STATE, AdkSettings.FREE_EDITION);
            if (lastADKstate == AdkSettings.PREMIUM_EDITION) setPremiumEdition();

            // A stored beacon is still subject to the failed-attempt limit in setDtMonitor().
            setDtMonitor(sp.getString(AdkSettings.SP_BEACON, DT_MONITOR_DEFAULT));
        }
    }

    /**
     * Writes to the string SharedPreferences entry with specified key.
     *
     * @param paramKey the param key
     * @param paramValue the param value
     */
    private void writeSharedPreferenceValue(String paramKey, String paramValue)
    {
        // The context must already be set, because the preferences are fetched lazily from it.
        // commit() writes synchronously.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(paramKey, paramValue);
        editor.commit();
    }

    /**
     * Writes to the int SharedPreferences entry with specified key.
     *
     * @param paramKey the param key
     * @param paramValue the param value
     */
    private void writeSharedPreferenceValue(String paramKey, int paramValue)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(paramKey, paramValue);
        editor.commit();
    }

    /**
     * Removes the SharedPreferences entry using the specified key.
     *
     * @param paramKey the param key
     */
    private void removeSharedPreferenceValue(String paramKey)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(paramKey);
        editor.commit();
    }

    /**
     * Persist the current url to shared preferences.
     */
    protected void persistUrlsToSharedPreferences()
    {
        // Persist startup URL
        writeSharedPreferenceValue("CPWR_LastStartupUrl", getThisStartupUrl());

        // Persist the server URL
        // The mUrl variable will point to the last used server url depending on edition
        writeSharedPreferenceValue("CPWR_PremiumEditionUrl", getmUrl());
    }

    private void removePremiumSettings()
    {
        expirationDate = "";
        premiumEditionUrl = "";
        lastStartupUrl = "";
        // Removed from preferences as well as memory, so the next startup does not see them.
        removeSharedPreferenceValue("CPWR_PremiumEditionExpireDate");
        removeSharedPreferenceValue("CPWR_PremiumEditionUrl");
        removeSharedPreferenceValue("CPWR_LastStartupUrl");
    }

    protected boolean isPremium()
    {
        return (adkEditionIdentifier.get() == PREMIUM_EDITION);
    }

    protected boolean isFreeEdition()
    {
        return (adkEditionIdentifier.get() == FREE_EDITION);
    }

    protected boolean isUpdateRequired()
    {
        return (adkEditionIdentifier.get() == UPDATE_REQUIRED);
    }

    private SharedPreferences getSharedPreferences()
    {
        // Cached after the first call; later context changes do not replace it.
        if (sp == null) sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp;
    }

    protected String getThisStartupUrl()
    {
        return thisStartupUrl;
    }

    protected void setThisStartupUrl(String startupUrl)
    {
        thisStartupUrl = startupUrl;
    }

    protected boolean getInSample()
    {
        return inSample.get();
    }

    protected void setInSample(boolean productionFlag)
    {
        inSample.set(productionFlag);
    }

    protected int getUpdateRetryCount()
    {
        return updateRetryCount.get();
    }

    protected int getAndDecrementRetryCount()
    {
        // Returns the value before decrementing. Starting from 1, the first call returns 1 and
        // leaves 0.
        return updateRetryCount.getAndDecrement();
    }

    public Map<String, String> getUpdateRequestParams()
    {
        return updateRequestParams;
    }

    public String getUrlSfx()
    {
        return urlSfx;
    }

    /**
     * @return the context
     */
    public Context getContext()
    {
        return context;
    }

    /**
     * @param ctx the context to set
     */
    public void setContext(Context ctx)
    {
        // A null context is ignored, so earlier preferences stay loaded. A non-null one reloads
        // them each time.
        if (ctx != null)
        {
            this.context = ctx;
            loadPreferences();
        }

    }

    /**
     * Sets the maximum upload bytes.
     *
     * @param limit the new maximum upload size in kilobytes
     */
    public void setPostSizeLimit(int limit)
    {
        // Input is in kilobytes, e.g. 64 gives 65536 bytes. Inputs above 2097151 overflow int.
        this.postSizeLimit = limit * 1024;
    }

    public String getmUrl()
    {
        return mUrl;
    }

    protected void setmUrl(String url)
    {
        mUrl = url;
    }

    protected int getCommMaxRetries()
    {
        return miCommMaxRetries;
    }

    protected int getAdkEditionIdentifier()
    {
        return adkEditionIdentifier.get();
    }

    protected String getFreeAccountId()
    {
        return freeAccountId;
    }

    protected void setApplicationId(String appId)
    {
        // Limits the id to 400 characters, because it is embedded in the "status" parameter. A
        // null appId throws.
        if (appId.length() > 400)
            this.applicationId = appId.substring(0, 400);
        else
            this.applicationId = appId;
    }

    Date getPremiumExpiryDate()
    {
        return premiumExpiryDate;
    }

    void setPremiumExpiryDate(Date premiumExpiryDate, boolean persistSetting)
    {
        this.premiumExpiryDate = premiumExpiryDate;

        if (persistSetting)
        {
            // Formatting needs a non-null date whenever persistSetting is true.
            writeSharedPreferenceValue("CPWR_PremiumEditionExpireDate", Utility.getDateFormatter().format(premiumExpiryDate));
        }
    }

    public void resetDtMonitorToDefault()
    {
        // The attempt counter only increases when a non-default beacon was actually in use.
        if (!dtMonitor.contentEquals(DT_MONITOR_DEFAULT))
        {
            if (Global.DEBUG) Utility.zlogD(TAG, String.format("Resetting beacon signal (%s) to (%s)", dtMonitor, DT_MONITOR_DEFAULT));
            dtMonitor = DT_MONITOR_DEFAULT;
            removeSharedPreferenceValue(SP_BEACON);
            failedBeaconAttempts.incrementAndGet();
        }
    }

    void setDtMonitor(String newbeacon)
    {
        // check max attempts, if we have reached the limit, just send user default dt monitor
        if ((newbeacon == null) || (failedBeaconAttempts.get() >= BEACON_MAX_ATTEMPTS))
        {
            dtMonitor = DT_MONITOR_DEFAULT;
            return;
        }

        if (Global.DEBUG)
            Utility.zlogD(TAG, String.format("Setting dtMonitor: %s attempt: %s ", newbeacon, failedBeaconAttempts.get()));

        // "0" means no change, and a value equal to the current one is not rewritten to
        // preferences.
        if ((newbeacon.equalsIgnoreCase(Integer.toString(0)) == false) && (newbeacon.equalsIgnoreCase(dtMonitor) == false))
        {
            // if new text is empty use default
            if (newbeacon.length() == 0)
                dtMonitor = DT_MONITOR_DEFAULT;
            else
                dtMonitor = newbeacon;

            updateBeaconInSharedPreferences(dtMonitor);
        }
    }

    public boolean isUsingDefaultMonitor()
    {
        // Compares case-sensitively, while setDtMonitor() compares ignoring case.
        return DT_MONITOR_DEFAULT.equals(dtMonitor);
    }

    private final void updateBeaconInSharedPreferences(String newbeacon)
    {
        if (Global.DEBUG) Utility.zlogD(TAG, "Writing beacon to sharedPreferences: " + newbeacon);
        writeSharedPreferenceValue(SP_BEACON, newbeacon);
    }

    Float getSampleRate()
    {
        return sampleRate;
    }

    void setSampleRate(Float sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    void resetBeaconRetries()
    {
        if (Global.DEBUG) Utility.zlogD(TAG, "Setting beacon retries back to 0");
        // Re-enables acceptance of custom beacons in setDtMonitor().
        failedBeaconAttempts.set(0);
    }

    void setUsePostData(int dataTransmissionMethod)
    {
        // Any value other than USE_HTTP_POST, including USE_HTTP_GET, selects GET.
        usePostData.set((dataTransmissionMethod == USE_HTTP_POST));
    }
}
