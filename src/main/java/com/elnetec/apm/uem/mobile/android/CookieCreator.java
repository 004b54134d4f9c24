/*
 * Writes agent cookies into the Android WebView cookie store. The JS agent cookie joins visitor
 * id, session id and application id, while the web service agent cookie carries a given value or
 * one derived from a cookie already stored for the URL. Both paths build a "name=value" string
 * with makeCookie, then setCookie gets a CookieManager through getCookieMgr, stores the cookie and
 * syncs. When getCookieMgr returns null, setCookie skips the write.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*package*/final class CookieCreator
{
    private static final String COOKIE_NAME_JSA = "dtAdk";
    private static final String COOKIE_NAME_WSA = "dtAdkTag";
    static final String UNDERSCORE = "_";
    private static final String LOGTAG = Global.LOG_PREFIX + CookieCreator.class.getSimpleName();
    
    private CookieCreator()
    {
    }
    
   /**
    * Sets the JS agent cookie built from visitor id, session id and application id for the given URL.
    */
   static void setDtCookieForJsAgent(Context ctx, long visitorId, long sessionId, String appId, String urlString)
   {
      // For example, visitor 12, session 3 and app "x" give "12_3_x_m" before URL encoding.
      String cookie1 = visitorId + "_";
      String cookie2 = sessionId + "_";
      String cookie3 = appId + "_m";
      String cookieValue = cookie1 + cookie2 + cookie3;
	  String cookieString = makeCookie(COOKIE_NAME_JSA, cookieValue);
	  setCookie(ctx, urlString, cookieString);
   }
   /**
    * Sets the web service agent cookie for the given URL. Without a value, an existing cookie for the URL is
    * reused with its last part replaced by "_0".
    */
   static void setDtCookieForWsAgent(Context ctx, String urlString, String aspAckString)
   {
      try
      {
         // Built first so a non-null value is used as is; a null value yields just "dtAdkTag="
         // unless a stored cookie replaces it below.
         String cookieString = makeCookie(COOKIE_NAME_WSA, aspAckString);

         if ((aspAckString == null))
         {
            // Any exception here, including one from a null manager, is caught and logged at the
            // end of this method.
            String cookieNow = getCookieMgr(ctx).getCookie(urlString);
		    if (cookieNow != null && cookieNow.contains(COOKIE_NAME_WSA))
		    {
		       // The cookie header lists cookies separated by "; ", and only the first one
		       // starting with the name is used.
		       String[] cookies = cookieNow.split("; ");
		       for (String cookie : cookies)
		       {
		          if (cookie.startsWith(COOKIE_NAME_WSA))
		          {
		             // For example, "dtAdkTag=abc_5" becomes "dtAdkTag=abc_0"; without an
		             // underscore after position 0 the bare "dtAdkTag=" is kept.
		             int index = cookie.lastIndexOf("_");
		             if (index > 0)
		             {
		                cookieString = cookie.substring(0, index) + "_0";
		             }
		             break;
		          }
		       }
		    }

         }

         setCookie(ctx, urlString, cookieString);
      }
      catch (Exception ex)
      {
         Utility.zlogE(LOGTAG, "Failed to set cookie for ws agent", ex);
      }
   }
   
   private static CookieManager getCookieMgr(Context ctx)
   {
      if (ctx != null)
      {
         // getInstance throws unless createInstance ran at some point, so a null context relies on
         // an earlier call.
         CookieSyncManager.createInstance(ctx);
      }

      try
      {
         CookieSyncManager.getInstance();
      }

      catch (Exception e)
      {
         //ignore
         return null;
      }

      if (!CookieManager.getInstance().acceptCookie())
      {
         CookieManager.getInstance().setAcceptCookie(true);
      }
      return CookieManager.getInstance();
   }

   // Sets the cookie for the given URL.
   private static void setCookie(Context ctx, String url, String cookie)
   {
      CookieManager cookieMgr = getCookieMgr(ctx);
      if (cookieMgr == null)
      {
         if (Global.DEBUG)
         {
         Utility.zlogD(LOGTAG, "Can't get a CookieManager");
         }
         return;
      }
      if (Global.DEBUG)
      {
         Utility.zlogD(LOGTAG, String.format("acceptCookie:%s cookie:%s", cookieMgr.acceptCookie(), cookie));
      }
      cookieMgr.setCookie(url, cookie);
      CookieSyncManager.getInstance().sync();
   }
   
   // Creates a single cookie.
   private static String makeCookie(String cookieName, String aspAckString)
   {
      String cookie = cookieName + "=";
      if(aspAckString != null)
      {
    	  // Encoding keeps ";" and "=" in the value from splitting the cookie, and the raw string
    	  // is used if encoding fails.
    	  cookie += utf8Encode(aspAckString);
      }
      return cookie;
   }
   private static String utf8Encode(String str)
   {
      try
      {
         str = URLEncoder.encode(str, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
    	  Utility.zlogW(LOGTAG, "unable to UTF-8 encode cookie: " + e.getMessage());
      }
      return str;
   }

}
