package com.elnetec.apm.uem.mobile.android;

import java.util.Locale;

import android.location.Location;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.metrics.AndroidMetrics;
import com.elnetec.apm.uem.mobile.android.util.Utility;

/**
 * This class emits data linked to each visitor and session.
 * 
 */
public class CommonSegment extends Segment
{
   private static final String TAG = Global.LOG_PREFIX + CommonSegment.class.getSimpleName();

   private static AndroidMetrics metrics = AndroidMetrics.getInstance();
   private static AdkSettings adk = AdkSettings.getInstance();
   private String applicationId; // b
   private Long visitorId; // c visitorid
   private Long sessionId; // d
   /**
    * Minimum gap in milliseconds between two refreshes of the common metrics in update.
    */
   private final long STALE_THRESHOLD_MS = 5 * 1000; // 5 seconds
   private Long lastOcUpdate; // used to regulate outgoing oc beacons

   private String agentApiVersion = new String(Version.getVersion() + "." + Version.getBuildNumber()); //t
   private String appName;// h
   private String deviceLocation; // k

   /**
    * Creates the segment for the given visitor, taking the application id and name from the settings.
    * 
    */
   public CommonSegment(long visitor)
   {
      // Zero makes the first update call refresh the metrics.
      lastOcUpdate = 0l;
      deviceLocation = "";
      applicationId = "";
      visitorId = visitor;
      applicationId = AdkSettings.getInstance().applicationId;
      appName = LcContext.getInstance().getAppName(adk.getContext(), null);

   }

   /**
    * refresh the common metrics if the last update is older than the stale threshold
    */
   public void update(boolean startNewSession)
   {
      Long now = System.currentTimeMillis();
      // The delta is compared strictly, so an update exactly 5 seconds after the last one is
      // skipped; lastOcUpdate starts at 0, so the first call always refreshes.
      Long tsDelta = now - lastOcUpdate;
      // Calls within 5 seconds of the last refresh reuse the metrics already gathered;
      // startNewSession does not change this.
      if (tsDelta > STALE_THRESHOLD_MS)
      {
         lastOcUpdate = System.currentTimeMillis();
         metrics.updateCommonMetrics();
      }
   }

   public void setGpsLocation(Location loc)
   {
      if (loc != null)
      {
         // Latitude and longitude are joined with "X", each with five decimals, e.g.
         // 48.20849X16.37208.
         deviceLocation = String.format(Locale.US, "%3.5fX%3.5f", loc.getLatitude(), loc.getLongitude());
      }
      else
      {
         deviceLocation = "";
      }

      if (Global.DEBUG)
      {
         Utility.zlogD(TAG, "GPS/Network getLastKnownLocation mockDeviceLocation:" + deviceLocation);
      }
   }

   @Override
   protected StringBuilder buildDtMessage()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("{o:c"); // o         
      sb.append("|vv:2"); // vv beacon version
      sb.append("|b:" + filter(applicationId)); //b
      sb.append("|c:" + visitorId);  //c
      // sessionId stays null until setSessionId is called, so the beacon then carries "d:null".
      sb.append("|d:" + sessionId); //d

      sb.append("|g:" + filter(metrics.connectionType)); // g
      sb.append("|h:" + filter(appName)); //h
      sb.append("|i:" + metrics.screenWidth); //i 
      sb.append("|j:" + metrics.screenHeight); //j
      sb.append("|k:" + filter(deviceLocation)); //k   
      sb.append("|n:" + filter(metrics.networkProtocol)); // n
      sb.append("|p:" + metrics.networkSignalStrength); //p 
      sb.append("|q:" + metrics.deviceOrientation); //q   
      sb.append("|u:" + filter(metrics.operatingSystem)); //u
      sb.append("|v:" + filter(metrics.cpuInformation)); //v    
      sb.append("|x:" + metrics.batteryStrength); //x
      sb.append("|y:" + metrics.numOfAppsExecuting); //y
      sb.append("|z:" + metrics.deviceMemoryFreePercent); // z

      sb.append("|w2:" + metrics.modelId); // w2 modelId

      // Account, sample rate, agent version and device type are sent only in the free edition.
      if (adk.isFreeEdition())
      {
         sb.append("|a:" + filter(adk.getFreeAccountId()));//a
         sb.append("|r:" + adk.getSampleRate()); // r        
         sb.append("|s:1.0");// s
         sb.append("|t:" + filter(agentApiVersion)); //t
         sb.append("|w:" + filter(metrics.deviceType)); //w

      }

      else
      {
         // The placeholder is written as literal text, not a time value; the free edition instead
         // sends a fixed 1.0 here.
         sb.append("|s:" + "__tsNow__");
      }

      sb.append("}"); //end tag   
      return sb;
   }

   /**
    * we donot send common segment for ruxit
    */
   @Override
   protected StringBuilder buildRuxitMessage()
   {
      // Always empty, so this segment adds nothing to the Ruxit message.
      StringBuilder sb = new StringBuilder();
      sb.append("");
      return sb;
   }

   public Long getSessionId()
   {
      return sessionId;
   }

   public void setSessionId(long sessionId)
   {
      this.sessionId = sessionId;
   }

   public String getApplicationId()
   {
      return applicationId;
   }

   public Long getVisitorId()
   {
      return visitorId;
   }

}
