package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.URLUtil;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.comm.CommHandler;
import com.elnetec.apm.uem.mobile.android.comm.HttpConstants;
import com.elnetec.apm.uem.mobile.android.crash.CrashListener;
import com.elnetec.apm.uem.mobile.android.data.ServerResponseProcessor;
import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.db.DatabaseHandler;
import com.elnetec.apm.uem.mobile.android.db.DatabaseWriteQueue;
import com.elnetec.apm.uem.mobile.android.db.IDatabaseEvent;
import com.elnetec.apm.uem.mobile.android.db.IDatabaseParm;
import com.elnetec.apm.uem.mobile.android.metrics.AndroidMetrics;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final public class Core {

  public static final String DB_ERROR = "Database error.  Disabling UEM.";

  // Tick is the time interval between activation of Core timer
  private static final int SECONDS_PER_TICK = 10;

  // Wait this number of milliseconds for flush of events to complete during shutdown
  static final int FLUSH_WAIT_TIME_MS = 5000;

  // Thread which executes Event loop
  private static EventLoopThread mtEventLoop = null;

  public static IDatabaseEvent mDbEvt;

  // Timer which actually executes sends or starts shutdown
  private static Timer mtTimer;
  private static IDatabaseParm mDbPrm;

  private static boolean mEventSenderActive = false;
  // Thread for processing events
  private static Thread mtEventSender;
  private static Long mlLastId = -1L;
  private static int miLastIdRetry;
  private static long mlSessionId = -1;
  protected static final int CPWR_LifecycleOff = -1;
  // Map used to correlate events transmitted together to database ids
  private static Map<Long, ArrayList<Long>> mmBufEvts = new HashMap<Long, ArrayList<Long>>();
  // ids of events which are currently being sent
  private static Vector<Long> mvlDspIds;
  private static boolean mbObSend;
  private static CommonSegment mocSegment = null;
  private static BasicSegment mobSegment = null;
  private static VerboseSegment movSegment = null;
  private static AndroidMetrics metrics;

  private static final int UEM_UPDATE_ID = -1;

  // Maximum length of the encoded data sent in a single GET request
  private static final int MAX_HTTP_SEND_LEN = 1650;
  private static final String TAG = Global.LOG_PREFIX + Core.class.getSimpleName();

  // The number of ticks from when an event is first put into the
  // callout table until it is sent. When this amount of time
  // passes the callout table will forcibly interrupt the event
  // loop and send the data
  private static final int DEFAULT_SEND_EVENT_TIMEOUT_TICKS = 12; // two minute

  private static long mSendEventTimeoutTicks = DEFAULT_SEND_EVENT_TIMEOUT_TICKS;

  // Atomic flag used to update the UEM status from server
  private static AtomicBoolean mForceUemUpdate = new AtomicBoolean(false);

  // This flag is used to indicate the event loop should be run
  private static AtomicBoolean mForceSendEvent = new AtomicBoolean(false);

  // set to true after starting an event loop and verified activated by the server,
  // false when event loop shuts down
  private static AtomicBoolean mUemActive = new AtomicBoolean(false);

  // set to true after initiating a UEM state change HTTP request to server,
  // set to false when server responds to that request
  private static AtomicBoolean mUemUpdatePending = new AtomicBoolean(false);

  private static CalloutTable mCalloutTable = new CalloutTable(DEFAULT_SEND_EVENT_TIMEOUT_TICKS);

  private static AdkSettings adk = AdkSettings.getInstance();

  // true while fetchsend is running
  private static AtomicBoolean mFetchSendRunning = new AtomicBoolean(false);

  static void flushDataAndShutdown() {
    stopTimerLoop();

    shutdown(FLUSH_WAIT_TIME_MS);
  }

  // this method is invoked by mtEventSender
  // when it is signaled after either a timer
  // tick or from the use calling flushDataAndShutdown
  // This method sends the data in the database down
  // to the server while the network is available.
  // this should only be called by mtEventSender
  private static void fetchsend() {
    // The getAndSet makes fetchsend single-entry; every early return below must reset this flag or
    // no later call will ever send again.
    if (mFetchSendRunning.getAndSet(true)) {
      if (Global.DEBUG) {
        Utility.zlogD(TAG, "fetchsend is already running");
      }
      return;
    } else if (adk.isRuxit && adk.serverId <= 0) {
      if (Global.DEBUG) {
        Utility.zlogD(TAG, "Invalid server ID ... skip sending data");
      }
      mFetchSendRunning.set(false);
      return;
    }

    Cursor cEvt = null;
    boolean bMoreToDo;
    long lSessionId = -1;
    long lCurrentSessionId = 0;
    Map<Long, String> mmObcvBufEvts = null;
    String sObcv;
    String sOa;
    ArrayList<Long> alBufIds;

    // Only the free edition tracks the last common segment per session, so it can send end-session
    // events for older sessions after the loop.
    if (!isPremium()) {
      lCurrentSessionId = mocSegment.getSessionId();
      mmObcvBufEvts = new HashMap<Long, String>();
    }

    if (Global.DEBUG) {
      Utility.zlogD(TAG, "fetchsend begin @" + Session.currentSession().getRunningTime());
    }
    // flush any remaining events which were queued for writing to the DB
    DatabaseWriteQueue.getInstance().flushQueue();

    synchronized (mDbEvt) {
      try {
        mDbEvt.open();
        cEvt = mDbEvt.fetchEvents();
      } catch (SQLException sqle) {
        Utility.zlogE(TAG, "SQLException:", sqle);
      } finally {
        mDbEvt.close();
      }
    }

    if (cEvt == null) {
      if (Global.DEBUG) {
        Utility.zlogD(TAG, "fetchsend null cursor");
      }
      mFetchSendRunning.set(false);
      return;
    }

    final int idColumnIndex = cEvt.getColumnIndexOrThrow(mDbEvt.getDbkeyid());
    final int iSessionId = cEvt.getColumnIndexOrThrow(mDbEvt.getDbsesid());
    final int iObcv = cEvt.getColumnIndexOrThrow(mDbEvt.getDbobcv());
    final int iOa = cEvt.getColumnIndexOrThrow(mDbEvt.getDboa());

    // Cleared before sending so that only a comm error raised during this pass stops the loop
    // below.
    HttpConstants.bGCommIoErr = false;

    if (cEvt.moveToFirst()) {
      do {
        final long id = cEvt.getLong(idColumnIndex);
        sObcv = cEvt.getString(iObcv);
        sOa = cEvt.getString(iOa);
        final long sesId = cEvt.getLong(iSessionId);
        if (!isPremium()) {
          // yes, yes, the data will overwritten, but I expect that will be a rare case
          mmObcvBufEvts.put(sesId, sObcv);
        }
        String sOxEnc = encode(sObcv + sOa);

        synchronized (mvlDspIds) {
          // An id still in mvlDspIds is awaiting a server reply; sending it again would duplicate
          // it, so it is skipped until parseResults removes it.
          if (mvlDspIds.contains(id)) {
            // Already transmitted, part of wildcard seraches
          } else {
            mvlDspIds.add(id);

            if (Global.DEBUG) {
              Utility.zlogD(TAG, String.format("Process id %s: %s %s", id, sObcv, sOa));
            }

            // Long string of query append new strings untill limit is reached
            bMoreToDo = cEvt.moveToNext();
            if (bMoreToDo) {
              // There are more events, combine them together to reduce HTTP traffic in
              // case there are multiple events buffered up since last fetchsend.
              Long iId = id;
              alBufIds = new ArrayList<Long>();
              do {
                final long id2 = cEvt.getLong(idColumnIndex);
                lSessionId = cEvt.getLong(iSessionId);
                String sObcv2 = cEvt.getString(iObcv);
                String sOa2 = cEvt.getString(iOa);
                if (!isPremium()) {
                  // more data over writing, will remove one REST call per-session with some fairly safe assumptions
                  mmObcvBufEvts.put(lSessionId, sObcv2);
                }
                boolean bHit = false;

                // A row can only join the batch when its common segment equals the lead's or is a
                // prefix of it, because only the lead's segment is sent once at the head of the
                // batch.
                if (sObcv.equals(sObcv2)) {
                  bHit = true;
                } else if (sObcv2.length() <= sObcv.length()) {
                  if (sObcv.startsWith(sObcv2)) {
                    bHit = true;
                  }
                }
                // Only the action part of a joined row is encoded, since its common segment is
                // already carried by the lead.
                String sOxEnc2 = encode(sOa2);
                // we need to enforce the different send size limits
                if (adk.isRuxit || adk.usePostData.get()) {
                  // The size test uses encoded lengths. For example a 1600-char lead plus a
                  // 60-char row exceeds 1650 in classic mode, so that row waits for a later
                  // request.
                  if (sOxEnc.length() + sOxEnc2.length() > adk.postSizeLimit) {
                    // adding this transaction would put us beyond the
                    // send size limit, essentially leaving this transaction on the queue for now
                    // needing to check in a subsequent call of fetchsend
                    bHit = false;
                  }
                } else { // classic hard limit for sending OCVB
                  if (sOxEnc.length() + sOxEnc2.length() > MAX_HTTP_SEND_LEN) {
                    // adding this transaction would create a single transmission of greater than 1650, let's
                    // not.
                    bHit = false;
                  }
                }

                if (bHit) {
                  // Yes collect these
                  if (mvlDspIds.contains(id2)) {
                    // Possible if part upload
                  } else {
                    mvlDspIds.add(id2);
                    alBufIds.add(id2);
                    sOa += sOa2;
                    sOxEnc += sOxEnc2;
                  }
                } else {
                  // Later upload at next request
                  cEvt.moveToPrevious();
                  bMoreToDo = false;
                }
              } while (bMoreToDo && cEvt.moveToNext());

              // Store ids of multiple events when there are any
              if (alBufIds.size() > 0) {
                // The batch is keyed by the lead id because the server reply carries only that id;
                // parseResults uses this map to delete or release the joined rows.
                synchronized (mmBufEvts) {
                  // when should these be removed? we do it on a response from the server
                  mmBufEvts.put(iId, alBufIds);
                }
              }
            }
            final Map<String, String> params = new HashMap<String, String>();

            params.put("info", sOxEnc);
            // lSessionId is only set inside the batching loop, so a single unbatched row leaves it
            // at its last value.
            if (lSessionId != mlSessionId) {
              // slow change on session ids, don't want to persist it every time
              mlSessionId = lSessionId;
            }
            // Rows are not deleted here; deletion happens only when parseResults sees a successful
            // reply for this id.
            CommHandler.getInstance().sendData(mtEventLoop.getEventHandler(), id, adk, params, "");
          }
        }
        bMoreToDo = cEvt.moveToNext();
        // When the cursor is exhausted the table is queried again, so events written while sending
        // are also handled in this pass.
        if (!bMoreToDo) {
          cEvt.close();

          synchronized (mDbEvt) {
            try {
              mDbEvt.open();
              cEvt = mDbEvt.fetchEvents();
            } catch (SQLException sqle) {
              Utility.zlogE(TAG, "SQLException:", sqle);
            } finally {
              mDbEvt.close();
            }
          }
          if (cEvt == null) {
            bMoreToDo = false;
          } else if (cEvt.getCount() < 1) {
            bMoreToDo = false;
          } else {
            bMoreToDo = cEvt.moveToFirst();
          }
        }
        // A comm error or lost network ends the pass; unsent rows stay in the database for the
        // next tick.
        if (HttpConstants.bGCommIoErr) {
          bMoreToDo = false;
          if (Global.DEBUG) {
            Utility.zlogE(TAG, "Comm error, exiting");
          }
        }

        if (!isNetworkAvailable()) {
          bMoreToDo = false;
          if (Global.DEBUG) {
            Utility.zlogE(TAG, "Unexpected loss of network, exiting");
          }
        }
      } while (bMoreToDo);
    }

    if (cEvt != null) {
      cEvt.close();
    }

    // Free edition: each session seen in this pass, other than the current one, gets one
    // end-session event, and the watchdog records it so it is never sent twice.
    if (!isPremium()) {
      // if we are using the free version of the agent,
      // we need to trigger an end segment for sessions that got bumped out
      // of the current session instance
      Iterator<Map.Entry<Long, String>> it = mmObcvBufEvts.entrySet().iterator();
      SessionSegment session;
      Map<String, String> params = new HashMap<String, String>();
      while (it.hasNext()) {
        Map.Entry<Long, String> pairs = it.next();
        if (pairs.getKey() != lCurrentSessionId) {
          // create an end session event
          if (!SessionWatchdog.getInstance().isCompletedSession(pairs.getKey())) {
            if (Global.DEBUG) {
              Utility.zlogD(TAG, String.format("Ending session %s with segment %s", pairs.getKey(), pairs.getValue()));
            }
            session = SessionSegment.createEndSessionEvent();
            String sessionEnc = encode(session.createEventData(adk.isRuxit));
            String obcvEnc = encode(pairs.getValue());
            SessionWatchdog.getInstance().addCompletedSession(pairs.getKey());
            // params is reused across sessions, and each put replaces the previous info value.
            params.put("info", obcvEnc + sessionEnc);
            CommHandler.getInstance().sendData(mtEventLoop.getEventHandler(), UEM_UPDATE_ID, adk, params, "");
          } else {
            if (Global.DEBUG) {
              Utility.zlogD(TAG, "End session event has already been created.");
            }
          }

        } else {
          if (Global.DEBUG) {
            Utility.zlogD(TAG, "Not going to send an end session for the current session.");
          }
        }
      }
    }

    if (Global.DEBUG) {
      Utility.zlogD(TAG, "fetchsend end @" + Session.currentSession().getRunningTime());
    }
    mFetchSendRunning.set(false);
  }

  private static String encode(String data) {
    // The single-argument URLEncoder.encode uses the platform default charset. A null input gives
    // null, not "null".
    return (data == null) ? null : URLEncoder.encode(data);
  }

  // this method needs to get the UEM state from the server. most common usage for this is in the case of
  // saving off events in the database, then calling flush and shutdown (resulting in the events being written
  // out by UEM, but never checking with the server for the UEM state). This then allows the state to be
  // correct for the next startup.
  private static void forceUemStateUpdate() {
    // Only one UEM state request may be in flight; parseResults clears this flag when the reply
    // with UEM_UPDATE_ID arrives.
    if (!mUemUpdatePending.compareAndSet(false, true)) {
      // there is nothing more than we can do here. there's a beacon in flight.
      if (Global.DEBUG) {
        Utility.zlogD(TAG, "forceUemStateUpdate: there's an update pending, we do not force another one");
      }
    } else {
      if (Global.DEBUG) {
        Utility.zlogD(TAG, "Requesting UEM activation state update ... sending " + adk.getBeacon(true));
      }
      CommHandler.getInstance().sendBeacon(mtEventLoop.getEventHandler(), UEM_UPDATE_ID, adk);
    }
  }

  /**
   * Returns 1 when the database cannot issue a new session id and 2 on success, like startup.
   */
  protected static int startNewSession(boolean forceNewSession) {

    if (Global.DEBUG) {
      Utility.zlogD(TAG, "startNewSession");
    }

    if (forceNewSession) {
      Session.startNewSession();
    } else {
      Session.startNewSessionIfNeeded();
    }
    // Create a new Session ID and set it
    synchronized (mDbPrm) {
      long lNewSessionId;

      try {
        mDbPrm.open();
        lNewSessionId = mDbPrm.incrParmSessionId();
      } catch (SQLException e) {
        Utility.zlogE(TAG, DB_ERROR, e);
        return 1;
      } finally {
        mDbPrm.close();
      }
      mocSegment.setSessionId(lNewSessionId);
      SessionWatchdog.getInstance().setSessionId(lNewSessionId);
    }

    // Capture Lifecycle data for this session
    LcContext.getInstance().setCaptureMode(true);
    mocSegment.update(true);
    mobSegment.update();
    movSegment.update(Session.currentSession());
    // Forces the next persisted event to carry the full segment set including the BasicSegment.
    mbObSend = true;

    int purgedEvents = flushEvents();

    // flushEvents returns -1 on error, so only a real count of expired rows records a purge event.
    if (purgedEvents > 0) {
      // mark events as purged
      if (!isPremium()) {
        SessionSegment purge = SessionSegment.createPurgeEvent();
        saveSegment(purge);
      }
    }

    CookieCreator.setDtCookieForJsAgent(adk.getContext(), getVisitorId(), getSessionId(), adk.applicationId, adk.getmUrl());
    CookieCreator.setDtCookieForWsAgent(adk.getContext(), adk.getmUrl(), "MT2_0_0_" + adk.applicationId + "_0_0_0");

    return 2;
  }

  static int flushEvents() {

    // Rows older than now minus timeout ticks times 10 seconds are dropped. For example with 12
    // ticks, anything older than 120 seconds goes.
    int rowsDeleted = -1; // default value in case of error.

    if (mDbEvt != null) {
      // ensure any pending events are flushed to the DB
      DatabaseWriteQueue.getInstance().flushQueue();
      // remove entries older than the send event interval which
      // should have not been sent for whatever reason
      // this makes the assumption that persistEvent
      // has the newest timestamp of all database entries.
      long lDateExp = System.currentTimeMillis() / 1000;
      // substract X ticks from the current time to expire events
      lDateExp -= (SECONDS_PER_TICK * mSendEventTimeoutTicks);
      int rowsLeft;
      synchronized (mDbEvt) {
        mDbEvt.open();
        rowsDeleted = mDbEvt.cleanupEventsDate(lDateExp);
        // make sure we have less than X number of entries in the table
        rowsLeft = mDbEvt.cleanupEventsRowCnt();
        mDbEvt.close();
      }

      mCalloutTable.purge();
      // If rows remain after cleanup the sender is woken at once to send them, not left until the
      // next tick.
      if (rowsLeft != 0) {
        synchronized (mtEventSender) {
          mForceSendEvent.set(true);
          mtEventSender.notify();
        }
      }
    }
    return rowsDeleted;
  }

  private static boolean parseElnetecUemResponse(String sOrgResult, boolean bHttpPutOk, long lId) {
    boolean results;
    // In-sample is reset first so that any early return or failed parse leaves the agent out of
    // sample.
    adk.setInSample(false); // abort at any failure point

    if (Global.DEBUG) {
      Utility.zlogD(TAG, String.format("Results: %s bHttpPutOk: %s", sOrgResult, bHttpPutOk));
    }

    // An empty but successful reply means something different for a beacon (no sample rate) than
    // for data (accepted with no body).
    if (sOrgResult.length() == 0 && bHttpPutOk) {
      if (lId == UEM_UPDATE_ID) {
        mUemActive.set(false);
        adk.setInSample(false);

        if (Global.DEBUG) {
          Utility.zlogD(TAG, "No sample rate received from server. Please check your AccountId and AgentPath and try again.");
        }
        results = true;
      } else {
        // non-UEM update messages can be transmitted with no response
        mUemActive.set(true);
        adk.setInSample(true);
        results = false;
      }
    } else {
      // the string is generally two values, the first a numeric string of float format, then a comma,
      // then optionally the URL to switch to
      String sResult = sOrgResult.trim().replaceAll("'", "");
      String[] sT = sResult.split(",");
      if (bHttpPutOk && sResult.length() > 0) {
        if (Global.DEBUG) {
          Utility.zlogD(TAG, String.format("Results parsed [].length:%s %s", sT.length, Arrays.toString(sT)));
        }
        if (sT.length > 0 && sT[0].length() > 0) {
          // The rate must be within 0 to 1; a rate r puts the device in sample with chance r, so
          // 0.25 samples about a quarter of devices.
          Float sRate = Utility.parseFloat("sampleRate", sT[0], 0f, 1f);
          if (sRate == null) {
            adk.setInSample(false);
          } else {
            if (sRate == (float) 0) {
              adk.setInSample(false);
            } else { // Rate is a weight range between 0 and 1
              adk.setInSample(sRate == (float) 0 ? false : (Math.random() <= sRate));
              adk.setSampleRate(sRate);
              if (Global.DEBUG) {
                Utility.zlogD(TAG, "Randomly determined sample status set to: " + adk.getInSample());
              }
            }
          }
        }

        // The premium URL is only taken while update retries remain.
        if (sT.length > 1 && adk.getUpdateRetryCount() > 0) {
          // The second value holds the URL to switch to Premium mode
          if (sT[1].length() > 0) {
            String newUrl = sT[1];
            if (Global.DEBUG) {
              Utility.zlogD(TAG, "URL received from server: " + newUrl);
            }
            String premiumUrl = newUrl;
            // A value not starting with http and containing ';' is read as "date;url"; an expired
            // or unreadable date keeps the current edition.
            if (!newUrl.startsWith("http") && newUrl.contains(";")) {
              String[] urlWithDate = newUrl.split(";");
              premiumUrl = urlWithDate[1];
              // We are supposed to get a date here as well, check if we are still valid
              Date expiryDate = Utility.parseDate(urlWithDate[0]);
              int expiryCheck = Utility.isInThePast(urlWithDate[0]);
              if (expiryCheck != 0 || expiryDate == null) {
                // if we can't determine the expiry date or if we got an invalid
                mUemActive.set(true);
                return adk.getInSample();
              } else {
                adk.setPremiumExpiryDate(expiryDate, true);
              }
            }
            if (URLUtil.isValidUrl(premiumUrl)) {
              if (Global.DEBUG) {
                Utility.zlogD(TAG, "URL appears to be valid, proceeding to connection test.");
              }
              // The new URL is tried by forcing a beacon; parseResults makes the edition premium
              // only if that beacon succeeds.
              adk.setmUrl(premiumUrl);
              mForceUemUpdate.set(true);
              adk.setUpdateRequired();
              adk.setInSample(false);
            } else {
              if (Global.DEBUG) {
                Utility.zlogD(TAG, "Invalid URL detected, continuing in Free Edition mode.");
              }
            }
          }
        }
      }
      if ((adk.getInSample())) {
        mUemActive.set(true);
      }
      results = adk.getInSample();
    }
    return results;

  }

  private static boolean parseDynatraceResponse(String sResult) {
    boolean results = false;
    ServerResponseProcessor.AdkConfigSettings acr = ServerResponseProcessor.parseDynatraceResponse(sResult);
    if (acr == null) {
      mUemActive.set(false);
    } else {
      mUemActive.set(acr.uemActive);
      if (acr.versionNum != null) adk.protocolVersion = acr.versionNum;
      adk.setDtMonitor(acr.beacon);
      if (acr.sendEventTimeout != null) {
        long lX = acr.sendEventTimeout;
        // Seconds are rounded up to whole 10-second ticks. For example 25 s gives (25 + 9) / 10 =
        // 3 ticks and 30 s gives 3 ticks.
        lX = lX + SECONDS_PER_TICK - 1; // round up, always
        lX = lX / SECONDS_PER_TICK; // ticks
        mSendEventTimeoutTicks = lX;
        mCalloutTable.changeSendEventTimeout(mSendEventTimeoutTicks);
        if (Global.DEBUG) {
          Utility.zlogD(TAG, String.format("Send event timeout set to: %s ticks", mSendEventTimeoutTicks));
        }
      }

      if (acr.collectLcData != null) {
        mCollectLcData.set(acr.collectLcData);
        LcContext.getInstance().setCaptureMode(shouldCollectLcData());
      }

      // Lifecycle capture is stopped whenever the server reports UEM inactive, even if
      // collectLcData allowed it above.
      if (!mUemActive.get()) { // This is the earliest we know if UEM is active
        LcContext.getInstance().setCaptureMode(false); // Turn off Lifecycle collection
      }

      if (acr.sendCrashData != null) {
        setSendCrashData(acr.sendCrashData);
      }

      if (acr.sendErrorData != null) {
        mSendErrorData.set(acr.sendErrorData);
      }

      if (acr.serverId != null) {
        adk.serverId = acr.serverId;
      }

      if (acr.postSizeLimit != null) {
        adk.setPostSizeLimit(acr.postSizeLimit);
      }

      if (acr.visitTimeout != null) {
        adk.visitTimeout = acr.visitTimeout;
      }

      if (acr.useHttpPost != null) {
        adk.setUsePostData(acr.useHttpPost);
      }
      results = true;
    }
    return results;
  }

  // parseResults() - Process results when http ack
  public static void parseResults(String sOrgResult, long lId, boolean bHttpPutOk) {
    if (sOrgResult != null) {
      boolean uemStateUpdated = false;

      if (Global.DEBUG) {
        Utility.zlogD(TAG, String.format("Result: %s Id: %d Success: %b", sOrgResult, lId, bHttpPutOk));
      }
      String sResult = sOrgResult.trim();
      if (bHttpPutOk) {
        // Edition 0 parses the plain sample-rate reply; editions 1 and 2 parse the structured
        // reply. Any other value leaves the state not updated.
        switch (adk.getAdkEditionIdentifier()) {
        case 0:
          uemStateUpdated = parseElnetecUemResponse(sResult, bHttpPutOk, lId);
          break;
        case 1:
        case 2:
          uemStateUpdated = parseDynatraceResponse(sResult);
          break;
        }
        if (uemStateUpdated && adk.isUpdateRequired()) {
          if (Global.DEBUG) {
            Utility.zlogD(TAG, "Successfully migrated to Premium Edition. Saving premium URL to SharedPreferences.");
          }
          adk.persistUrlsToSharedPreferences();
          adk.setPremiumEdition();
        }
      }

      if (lId == UEM_UPDATE_ID) {
        // Indicate that we have successfully updated UEM
        // (or tried to) from referencing server.
        mUemUpdatePending.set(false);
        if (bHttpPutOk && uemStateUpdated) { // success
          if (mtTimer != null && connAttemptMonitor != null) {
            connAttemptMonitor.notifyConnectionState(true);
          }
        } else {
          // While retries remain, a failed beacon only marks UEM inactive; after they run out a
          // pending premium move falls back to the startup URL and a new beacon is forced.
          if (adk.getAndDecrementRetryCount() <= 0) {
            if (adk.isUpdateRequired()) {
              if (Global.DEBUG) {
                Utility.zlogD(TAG, "Failed to migrate to Premium Edition, reverting to Free Edition for this session.");
              }
              adk.setmUrl(adk.getThisStartupUrl());
              mForceUemUpdate.set(true);
              adk.setFreeEdition();
            } else {
              if (mtTimer != null && connAttemptMonitor != null) {
                connAttemptMonitor.notifyConnectionState(false);
              }
              mUemActive.set(false);
            }
          } else {
            if (mtTimer != null && connAttemptMonitor != null) {
              connAttemptMonitor.notifyConnectionState(false);
            }
            mUemActive.set(false);
          }
        }

        if (Global.DEBUG) {
          Utility.zlogD(TAG, String.format("UEM state update: uemStateUpdated: %b UEM state: %b mForceUemUpdate: %b",
              uemStateUpdated, mUemActive.get(), mForceUemUpdate.get()));
        }
      } else if (lId > 0) { // this is a data message, not a beacon

        String logMsgFormat = null;
        if (Global.DEBUG) {
          logMsgFormat = "Result: %s Id: %s failed, retry on next cycle";
        }

        if (bHttpPutOk) {
          if (mtTimer != null && connAttemptMonitor != null) {
            connAttemptMonitor.notifyConnectionState(true);
          }
          removeEventData(lId);
        } else {
          if (Global.DEBUG) {
            Utility.zlogD(TAG, String.format(logMsgFormat, sResult, lId));
          }
          // Obtain updated state from server
          mUemActive.set(false);
          if (mtTimer != null && connAttemptMonitor != null) {
            connAttemptMonitor.notifyConnectionState(false);
          }

          // Only the last failing id is tracked. A different failing id resets the count, so
          // alternating failures never reach the retry limit.
          synchronized (mlLastId) {
            if (mlLastId == lId) {
              // Count down the retries of the failing id and delete it when none are left
              miLastIdRetry--;
              if (miLastIdRetry < 1) {
                if (Global.DEBUG) {
                  Utility.zlogE(TAG, String.format("Id:%s retry limit, delete session", lId));
                }
                synchronized (mDbEvt) {
                  mDbEvt.open();
                  mDbEvt.cleanupEventsId(lId);
                  mDbEvt.close();
                }
              } else if (Global.DEBUG) {
                Utility.zlogD(TAG, String.format("Id:%s retries left: %s", lId, miLastIdRetry));
              }
            } else {
              // Reset retry count
              mlLastId = lId;
              miLastIdRetry = adk.getCommMaxRetries();
            }
          }
        }

        // Now check if ids for combined events in batch need to be processed
        Long lIdx = lId;

        // Joined ids are deleted on success and released from mvlDspIds either way, so a failed
        // batch is sent again on a later pass.
        synchronized (mvlDspIds) {
          ArrayList<Long> alBufIds = mmBufEvts.get(lIdx);
          if (alBufIds != null) {
            // There are combined events, process them here
            for (int i = 0; i < alBufIds.size(); i++) {
              Long lId2 = alBufIds.get(i);
              if (bHttpPutOk) {
                removeEventData(lId2);
              } else {
                if (Global.DEBUG) {
                  Utility.zlogD(TAG, String.format(logMsgFormat, sResult, lId2));
                }
              }
              mvlDspIds.remove(lId2);
            }
            // Clean up hashmaps
            mmBufEvts.remove(lIdx);
          }

          mvlDspIds.remove(lId); // Remove single id after combined processing
        }
      }
    }
  }

  private static void persistEventData(String sObcv, String sOa) {
    if (Global.DEBUG) {
      Utility.zlogD(TAG, String.format("Store %dbytes", sObcv.length() + sOa.length()));
    }

    DatabaseWriteQueue.getInstance().accept(new DatabaseWriteQueue.DatabaseRecord(sObcv, sOa, mocSegment.getSessionId()));
  }

  private static boolean removeEventData(long id) {
    boolean results;

    synchronized (mDbEvt) {
      mDbEvt.open();
      results = mDbEvt.deleteEvents(id);
      mDbEvt.close();
    }
    if (!results) {
      Utility.zlogE(TAG, "removeEventData failed Id:" + id);
    }

    return results;
  }

  // persistEventCmn - Common method for persisting events data
  private static void persistEventCmn(String sEvtStr) {
    mocSegment.update(false);

    movSegment.update(Session.currentSession());

    if (!isPremium()) {
      SessionWatchdog.getInstance().updateSessionActivity(); // mark the current time for the session expiration
    }

    // The full common, verbose and basic segments are sent once after a new session, or with every
    // event in premium; otherwise the BasicSegment is left out.
    if (mbObSend || isPremium()) {
      persistEventData(getOcvbString(), sEvtStr);

      mbObSend = false;

    } else {
      // Only add the BasicSegment when it has to be sent
      persistEventData(mocSegment.createEventData(adk.isRuxit)
          + movSegment.createEventData(adk.isRuxit), sEvtStr);
    }
  }

  static String getOcvbString() {
    return mocSegment.createEventData(adk.isRuxit)
        + movSegment.createEventData(adk.isRuxit)
        + mobSegment.createEventData(adk.isRuxit);
  }

  /**
   * WiFi counts if connected or available; mobile counts only when not roaming. Other network
   * types never count.
   */
  private static boolean isNetworkAvailable() {
    boolean result = false;
    ConnectivityManager cMgr = (ConnectivityManager) adk.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cMgr == null) {
      result = false;
    } else {
      NetworkInfo[] netInfo = cMgr.getAllNetworkInfo();
      if (netInfo != null) {
        for (NetworkInfo ni : netInfo) {
          boolean avail = false;
          if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            if (ni.isConnected() || ni.isAvailable()) {
              avail = true;
            }
          } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            if ((ni.isConnected() || ni.isAvailable()) && !ni.isRoaming()) {
              avail = true;
            }
          }
          if (avail) {
            result = true;
            break;
          }
        }
      }
    }
    return result;
  }

  static void startTimerLoop() {
    startTimerLoop(true);
  }

  private static ConnectionAttemptMonitor connAttemptMonitor;

  static void startTimerLoop(boolean freshStart) {
    // A second start is ignored while a timer exists; stopTimerLoop must clear mtTimer first.
    if (mtTimer != null) {
      if (Global.DEBUG) {
        Utility.zlogD(TAG, "TaskTimer already exists");
      }
    } else {
      // freshStart resets the retry budget; passing false keeps the existing monitor and its
      // attempt count.
      if (freshStart || connAttemptMonitor == null) {
        connAttemptMonitor = new ConnectionAttemptMonitor(adk.getCommMaxRetries());
      }

      mtTimer = new Timer();
      mtTimer.schedule(new TimerTask() {
        private long uemLastUpdate = 0;

        public void run() {
          // Actions saved before startup finished are written now that the segments exist.
          Vector<CalloutTable.PendingItem> pendingItems = mCalloutTable.removePendingItems();
          if (pendingItems != null) {
            while (pendingItems.size() > 0) {
              CalloutTable.PendingItem pi = pendingItems.remove(0);
              persistEventCmn(pi.data);
            }
          }

          // With no attempts left, no beacon in flight and UEM inactive, the timer cancels itself
          // and shuts down with 99 ms, which is below 100 so the flush is skipped.
          if (!connAttemptMonitor.moreAttemptsAllowed() && !mUemUpdatePending.get() && !isUemActive()) {
            // no more connection attempts allowed and UEM is inactive:
            // stop the timer and shut down without flushing events
            mtTimer.cancel(); // stop invoking the call-back
            // shut down util threads
            shutdown(99L);
            connAttemptMonitor = null;
          } else {
            long diff = Session.currentSession().getRunningTime() - uemLastUpdate;

            // While a reconnect is in progress, the tick does nothing until the monitor says it is
            // time to connect.
            if (connAttemptMonitor.reconnAttemptInProgress()) {
              mForceUemUpdate.set(connAttemptMonitor.isTimeToConnect());

              if (!mForceUemUpdate.get()) {
                if (Global.DEBUG) {
                  Utility.zlogD(TAG,
                      String.format("ReconnWait: mUemActive=%b lastCheck=%ss ago", mUemActive.get(), String.valueOf(diff / 1000)));
                }
                return;
              }
            }

            // two hours
            if (diff >= 2 * 60 * 60 * 1000) {
              // two hours passed, time to do a UEM state update to refresh data
              mForceUemUpdate.set(true);
            }

            if (!mForceUemUpdate.get()) {
              // if not time to check based on timeout, see if we have a successful connection
              // to the server based on comm errors
              mForceUemUpdate.set(connAttemptMonitor.isTimeToConnect());
            }

            if (Global.DEBUG) {
              Utility.zlogD(TAG, String.format("TaskTimer mForceUemUpdate=%b mUemActive=%b", mForceUemUpdate.get(), mUemActive.get()));
            }

            if (mUemActive.get() || mForceUemUpdate.get()) {
              // check if there are callouts to be sent,
              mForceSendEvent.set(mCalloutTable.isItTimeToSend());

              // early send. forces the initial callbacks to happen early,nothing more.
              if (CustomSegment.firstSendOccurred.get() == 1) { // 1 means "need to check"
                mForceSendEvent.set(true);
                CustomSegment.firstSendOccurred.set(2);
              }

              if (Global.DEBUG) {
                Utility.zlogD(TAG,
                    String.format("TaskTimer mForceSendEvent=%s thread ID=%d", mForceSendEvent.get(), mtEventSender.getId()));
              }

              if (mForceSendEvent.get() || mForceUemUpdate.get()) {
                synchronized (mtEventSender) {
                  mtEventSender.notify();
                }
                uemLastUpdate = Session.currentSession().getRunningTime();
              }
            }
          }
        }
      }, 0, //
          (long) SECONDS_PER_TICK * 1000 // converted to mS
          );

      if (Global.DEBUG) {
        Utility.zlogD(TAG, "TimerLoop started");
      }
    }
  }

  // stopTimerLoop - Shutdown task timer if it exists
  static void stopTimerLoop() {
    stopTimerLoop(mtTimer);
  }

  private static void stopTimerLoop(Timer timer) {
    if (Global.DEBUG) {
      Utility.zlogD(TAG, "TimerLoop stopping");
    }
    if (timer != null) {
      timer.cancel();
      timer.purge();
    }
    // mtTimer is cleared even when a different timer is passed, so startTimerLoop can create a new
    // one.
    mtTimer = null;
    // clear callout information now that its down
    mCalloutTable.purge();
  }

  // addEvent() - Handles reported events
  static CustomSegment addEvent(String name, int type, String value, long parentTagId, UemAction action) {
    if (Global.DEBUG) {
      Utility.zlogD(TAG, String.format("Handle event name=%s type=%s", name, type));
    }

    if (name == null || name.length() == 0) {
      name = "null";
    }

    name = Utility.trimAndFilterEventName(name, isPremium());

    // Negative parent ids become 0, which means top level.
    if (parentTagId < 0) {
      // not a valid parent ID, default to top-level
      parentTagId = 0;
    }

    CustomSegment oaSeg = null;

    // Types 6 to 9 all build a custom value of type 6 and differ only in lifecycle event type. An
    // unknown type leaves oaSeg null and nothing is saved.
    switch (type) {
    case 1:
      oaSeg = action;
      if (action != null) {
        mCalloutTable.addActionEvent(action);
      }
      break;
    case 2:
      oaSeg = action;
      if (action != null) {
        oaSeg.updateEndTime();
      }
      break;
    case 4:
      oaSeg = CustomSegment.createNamedEvent(name, parentTagId);
      oaSeg.setLcEventType(10);
      mCalloutTable.addOtherEvent();
      break;
    case 6:
      oaSeg = CustomSegment.createCustomValue(name, 6, value, parentTagId);
      oaSeg.setLcEventType(12);
      mCalloutTable.addOtherEvent();
      break;
    case 7:
      oaSeg = CustomSegment.createCustomValue(name, 6, value, parentTagId);
      oaSeg.setLcEventType(27);
      mCalloutTable.addOtherEvent();
      break;
    case 8:
      oaSeg = CustomSegment.createCustomValue(name, 6, Utility.trimAndFilterEventName(value, isPremium()), parentTagId);
      oaSeg.setLcEventType(25);
      mCalloutTable.addOtherEvent();
      break;
    case 9:
      oaSeg = CustomSegment.createCustomValue(name, 6, value, parentTagId);
      oaSeg.setLcEventType(1);
      mCalloutTable.addOtherEvent();
      break;
    case 10:
      oaSeg = new ErrorSegment(name, value, parentTagId);
      mCalloutTable.addOtherEvent();
      break;
    case 11:
      oaSeg = new CrashSegment(name, value, parentTagId);
      mCalloutTable.addOtherEvent();
      break;
    default:
      if (Global.DEBUG) {
        Utility.zlogD(TAG, String.format("addEvent invalid type: %s", type));
      }
    }
    saveSegment(oaSeg, name, type);
    return oaSeg;
  }

  public static void saveSegment(CustomSegment oaSeg) {
    saveSegment(oaSeg, oaSeg.getName(), oaSeg.getType());
  }

  /**
   * Only finalized segments are stored. Type 2, the end of an action, also removes the action from
   * the callout table.
   */
  private static void saveSegment(CustomSegment oaSeg, String name, int type) {
    if (oaSeg != null //
        && oaSeg.isFinalized()) {
      String eventData = oaSeg.createEventData(adk.isRuxit);

      if (coreIsReady()) {
        persistEventCmn(eventData);
        // early send. forces the initial callbacks to happen early, nothing more.
        if (CustomSegment.firstSendOccurred.get() == 0) { // 0 means "haven't set yet"
          CustomSegment.firstSendOccurred.set(1);
        }
      } else {
        // Before startup only actions are queued; any other event is dropped.
        if (oaSeg instanceof LcAction) { // don't queue anything other than actions
          mCalloutTable.addPendingItem(eventData);

          // early send. forces the initial callbacks to happen early, nothing more.
          if (CustomSegment.firstSendOccurred.get() == 0) { // 0 means "haven't set yet"
            CustomSegment.firstSendOccurred.set(1);
          }
          if (Global.DEBUG) {
            Utility.zlogD(TAG, "Saved action " + oaSeg.getName());
          }
        } else {
          if (Global.DEBUG) {
            Utility.zlogD(TAG, "discarded");
          }
        }
      }

      if (type == 2) {
        mCalloutTable.removeActionSendEvent(oaSeg);
      }
    }
  }

  // coreIsReady()
  // true once startup has created the segment objects
  static boolean coreIsReady() {
    return movSegment != null;
  }

  // Returns true if UEM is active
  static boolean isUemActive() {
    return mUemActive.get();
  }

  private static boolean shouldSendData(AtomicInteger flag) {

    boolean result = false;
    // Flag values: 0 never, 1 always, 2 only on WiFi. Any other value means never.
    if (flag.get() == 0) {
      // never
    } else if (flag.get() == 1) {
      // always
      result = true;
    } else if (flag.get() == 2) {
      // WiFi only
      if (metrics.isWiFiConnection())
        result = true;
    }

    return result;
  }

  static boolean shouldSendErrorData() {
    return shouldSendData(mSendErrorData);
  }

  // This flag is packaged with the UEM activation since currently it is received in the activation response
  static boolean shouldCollectLcData() {
    return shouldSendData(mCollectLcData);
  }

  static boolean mInitialCrashSetting = false;

  // This flag specifies whether or not we should send crash data from this device
  static boolean shouldSendCrashData() {

    // Crashes are sent only in premium and only after mInitialCrashSetting is set.
    if (!mInitialCrashSetting || !isPremium()) { // free mode, no crashes.
      return false;
    }
    return shouldSendData(mSendCrashData);
  }

  // Sets whether crash data is sent to the server
  static void setSendCrashData(int flag) {
    mSendCrashData.set(flag);
  }

  private static AtomicInteger mCollectLcData = new AtomicInteger(1);
  // This flag indicates if we should send crash data
  private static AtomicInteger mSendCrashData = new AtomicInteger(1);

  private static AtomicInteger mSendErrorData = new AtomicInteger(1);

  public static boolean isPremium() {
    return adk.isPremium();
  }

  public static boolean isFilteringUrls() {
    boolean hasFilters = false;
    if (WebReqUrlFilterManager.getInstance() != null) {
      if (WebReqUrlFilterManager.getInstance().getFilterCount() > 0) {
        hasFilters = true;
      }
      if (hasFilters && Global.DEBUG) {
        Utility.zlogD(TAG, "webReqUrlFilterManager.getFilterCount() = " + WebReqUrlFilterManager.getInstance().getFilterCount());
      }
    }
    return hasFilters;
  }

  public static String getFilteredReqDesc(String reqDesc, URL url) {
    String reqText = reqDesc; // no filtering unless WebReqUrlFilterManager has been initialized
    if (WebReqUrlFilterManager.getInstance() != null) {
      reqText = WebReqUrlFilterManager.getInstance().getFilteredReqDesc(reqDesc, url);
    }
    return reqText;
  }

  static File getCacheLocation() {
    File loc = null;
    if (adk.getContext() != null) {
      loc = adk.getContext().getCacheDir();
    }
    return loc;
  }

  private static AtomicBoolean isFirstStartup = new AtomicBoolean(true);

  static int startup(Context context, String sApplId, String agentPath, boolean useAnyCert, KeyStore keyStore) {
    // ***************************************************************
    // **** New instances are created each time on UEM startup ******
    // ***************************************************************

    Utility.zlogD(TAG, String.format("ElnetecUEM version %s.%s", Version.getVersion(), Version.getBuildNumber()));
    // Both checks return -5. The agent path must be at least 15 characters.
    if (sApplId == null || sApplId.length() == 0) {
      Utility.zlogD(TAG, "Application id is invalid");
      return -5;
    } else if (agentPath == null || agentPath.length() < 15) {
      Utility.zlogD(TAG, "Server name is invalid");
      return -5;
    }

    // local adk variable is a singleton
    adk.setContext(context);
    adk.setmUrl(agentPath);
    adk.setThisStartupUrl(agentPath); // so app can revert to it if need be
    adk.setApplicationId(sApplId);
    LcContext.getInstance().setAppId(adk.applicationId);
    metrics = AndroidMetrics.getInstance();

    // Is this agent path valid? set the adkEditionIdentifier string accordingly
    adk.determineFreeOrPremium(agentPath);
    if (Global.DEBUG) {
      Utility.zlogD(TAG, "adkEdition set to " + adk.getAdkEditionIdentifier());
    }

    // Set up https support options
    HttpConstants.bGHttps = agentPath.startsWith("https");
    if (Global.DEBUG) {
      Utility.zlogD(TAG, String.format("Using https communication: %s", HttpConstants.bGHttps));
    }

    HttpConstants.bGHttpsAnyCert = useAnyCert;
    HttpConstants.mKeyStore = keyStore;

    // Later startups in the same process clear lifecycle data and always begin a new session.
    if (isFirstStartup.get()) {
      Session.startNewSessionIfNeeded();
    } else {
      LcContext.getInstance().resetLifecycleData();
      Session.startNewSession();
    }

    crashReporter.setPackageFilter(context.getApplicationContext().getPackageName());

    // Create database objects
    if (mDbPrm == null) {
      mDbPrm = DatabaseHandler.getParmDatabase(adk.isRuxit);
    }
    if (mDbEvt == null) {
      mDbEvt = DatabaseHandler.getEventDatabase(adk.isRuxit);
    }

    // Without both databases nothing is started and startup returns 1.
    if (mDbEvt != null && mDbPrm != null) {

      mvlDspIds = new Vector<Long>();
      adk.loadPreferences();

      // create the segment objects, they will be loaded
      // later by the event loop.
      mobSegment = new BasicSegment();
      movSegment = new VerboseSegment();
      try {
        mocSegment = new CommonSegment(getVisitorId());
      } catch (SQLException e) {
        Utility.zlogE(TAG, DB_ERROR, e);
        return 1;
      }
      DatabaseWriteQueue.getInstance().start();
      // need to be set on every startup.
      mCalloutTable.changeSendEventTimeout(mSendEventTimeoutTicks);

      mUemUpdatePending.set(false);

      // Start up event processing thread
      mtEventLoop = new EventLoopThread(context);
      mtEventLoop.start();

      // Create a new thread that will clear out events and adjust operating parameters
      // based on what comes back from the primary collection server.
      if (mtEventSender != null) {
        if (mtEventSender.isAlive()) {
          try {
            mtEventSender.interrupt();
          } catch (Exception e) {
            // ignore
          }
        }
      }

      mtEventSender = new Thread() {
        @Override
        public void run() {
          mEventSenderActive = true;
          boolean senderActive;
          do {
            try {
              // The sender waits on its own monitor, which is the object the timer, flushEvents
              // and shutdown lock and notify.
              synchronized (this) {
                // wait for a notify from the timer, flushEvents or shutdown
                wait();
                senderActive = mEventSenderActive;
              }

              if (Global.DEBUG) { // this gets called by every timer tick, so control it with a flag
                Utility.zlogD(TAG, String.format("EventSender active ... mForceSendEvent=%b mForceUemUpdate=%b",
                    mForceSendEvent.get(), mForceUemUpdate.get()));
              }

              if (isNetworkAvailable()) {
                if (Global.DEBUG) {
                  if (mForceUemUpdate.get() && mForceSendEvent.get())
                    Utility.zlogD(TAG, "Sending data instead of beacon");
                }

                // send data first, even if a UEM update is pending
                if (mForceSendEvent.compareAndSet(true, false)) {
                  fetchsend();
                  mForceUemUpdate.set(false);
                } else if (mForceUemUpdate.get()) {
                  // wait until after data has been sent to check if we're good to go
                  mForceUemUpdate.set(false);
                  forceUemStateUpdate();
                }
              } else {
                if (Global.DEBUG) {
                  Utility.zlogD(TAG, "Network not available");
                }
                // let the timer loop trigger the next attempt
              }
            } catch (InterruptedException t) {
              senderActive = false;
              if (Global.DEBUG) {
                Utility.zlogD(TAG, "EventSender interrupted");
              }
            }
          } while (senderActive);
        }
      };

      mtEventSender.setName(Global.LOG_PREFIX);
      mtEventSender.start();

      // startNewSession is called before the timer starts so the segments have a session id before
      // the first tick.
      startNewSession(false); // forceNewSession
      startTimerLoop();
      if (!isPremium()) {
        SessionWatchdog.getInstance().watch();
      }
      isFirstStartup.set(false);
      // UEM stays active until a server reply says otherwise.
      mUemActive.set(true); // active until we hear
      // back from server
    } else {
      Utility.zlogE(TAG, DB_ERROR);
      return 1;
    }

    return 2;
  }

  // shutdown() - "Deregister" by stopping the event sender and event loop
  // Called by flushDataAndShutdown() with FLUSH_WAIT_TIME_MS, and by the
  // timer thread with 99 ms, which skips the flush of events.
  static synchronized int shutdown(long lStopTimeLimitSec) {

    // Sender and loop are copied first because a new startup may replace the static fields during
    // shutdown.
    Thread eventSender = mtEventSender;
    EventLoopThread looper = mtEventLoop;

    // kill the watchdog if it is running
    if (!isPremium()) {
      SessionWatchdog.getInstance().endThisSession();
      SessionWatchdog.getInstance().rest();
    }

    DatabaseWriteQueue.getInstance().stopThread();

    mUemActive.set(false);
    LcContext.getInstance().setCaptureMode(false); // Stop Lifecycle data capture

    if (Global.DEBUG) {
      Utility.zlogD(TAG, String.format("Shutdown allocated time: %s ms threadId=%s", lStopTimeLimitSec, eventSender.getId()));
    }
    long lTsStopInit = System.currentTimeMillis();

    // wake up the send loop one last time: set mEventSenderActive = false
    // and notify it, so it ends after this send.
    synchronized (eventSender) {
      mForceSendEvent.set(true); // Force a final send
      // stop the thread after it processes this update
      mEventSenderActive = false;
      eventSender.notify(); // Issues a notify
    }

    // Wait for processing on eventSender to complete with timeout
    if (!mUemUpdatePending.get() && lStopTimeLimitSec >= 100) {
      if (eventSender != null) {
        if (eventSender.isAlive()) {
          try {
            eventSender.join(lStopTimeLimitSec);
            if (Global.DEBUG) {
              if (looper.getEventHandler() != null) {
                Utility.zlogD(TAG, "hasMessages:" + looper.getEventHandler().hasMessages(0));
              } else {
                Utility.zlogD(TAG, "Null mtEventLoop.getEventHandler()");
              }
            }
          } catch (InterruptedException e) {
            Utility.zlogE(TAG, String.format("Thread to send final events Interrupted, allotted time: %s ms", lStopTimeLimitSec), e);
          }
          if (eventSender.isAlive()) {
            Utility.zlogE(TAG, String.format("Thread to send final events didn't complete in allotted time:%s ms", lStopTimeLimitSec));
          }
        }
      }
    } else {
      if (Global.DEBUG) {
        Utility.zlogD(TAG, "UEM state update pending or limited time, skip events flush");
      }
    }

    // Send shutdown message to event loop via Handler messaging system
    looper.shutdown();

    adk.resetBeaconRetries();

    if (Global.DEBUG) {
      Utility.zlogD(TAG, String.format("Shutdown took: %s ms threadID=%s", System.currentTimeMillis() - lTsStopInit, eventSender
          .getId()));
    }

    return getUemState();
  }

  static int getUemState() {
    // 2 means UEM active and 1 means inactive, the same codes startup and startNewSession return.
    return isUemActive() ? 2 : 1;
  }

  static String getApplicationId() {
    return mocSegment.getApplicationId();
  }

  // Sets the GPS location in Degrees.
  static int setGpsLocation(Location lLoc) {
    if (Global.DEBUG && lLoc != null) {
      Utility.zlogD(TAG, String.format("SetGpsCoord Lat:%s Lon:%s", lLoc.getLatitude(), lLoc.getLongitude()));
    }
    mocSegment.setGpsLocation(lLoc);
    return 2;
  }

  static String getRequestTag() {
    return !isUemActive() ? "" : getRequestTag(findParentAction());
  }

  static String getRequestTag(long parentTagId) {
    WebReqTag wrt = new WebReqTag(parentTagId);
    return wrt.toString();
  }

  private static UemAction findParentAction() {
    UemAction action = ActionThreadLocal.getCurrentAction();
    if (action instanceof LcAction) { // don't add events as children of LcActions
      action = null;
    }
    if (action == null) {
      action = AutoUemAction.getAutoUemAction();
    }
    return action;
  }

  private static String getRequestTag(UemAction action) {
    long parentTagId;
    if (action == null) {
      parentTagId = 0;
    } else {
      parentTagId = action.getTagId();
    }
    String tag = getRequestTag(parentTagId);
    // Without a parent action the request tag becomes an orphan event under the root.
    if (parentTagId == 0) {
      // If no parent tagId, parent this event to root for later
      // checking.
      CustomSegment orphan = new CustomSegment(tag, 100, parentTagId);
      UemAction.addOrphanEvent(orphan);
      if (Global.DEBUG) {
        Utility.zlogD(TAG,
            String.format("Added an orphan %s id=%d pid=%d", orphan.getName(), orphan.getTagId(), orphan.getParentTagId()));
      }
    } else {
      // This action is already assigned a parent, by a prior nested Action or event
      CustomSegment event = new CustomSegment(tag, 100, parentTagId);
      action.addChildEvent(event);
      if (Global.DEBUG) {
        Utility.zlogD(TAG, String.format("Added an event %s id=%d pid=%d", event.getName(), event.getTagId(),
            event.getParentTagId()));
      }
    }
    return tag;
  }

  static long getSessionId() {
    return mocSegment.getSessionId();
  }

  static long getVisitorId() throws SQLException {
    long lVId;
    // Create a new Visitor ID during first startup
    if (mocSegment != null) {
      lVId = mocSegment.getVisitorId();
    } else {
      Long vID;
      synchronized (mDbPrm) {
        mDbPrm.open();
        vID = mDbPrm.fetchParmVisitorId();
        if (vID == null) {
          mDbPrm.createParm();
          vID = 0L;
        }
        // A new visitor id is made from three random 16-bit values shifted by 0, 8 and 16 bits and
        // added, so ranges overlap; the value is stored so later startups reuse it.
        if (vID == 0L) {
          long lV = 0, lW;
          Double dW;
          for (int i = 0; i < 3; i++) {
            dW = Math.random();
            lW = ((Double) (dW * 0x10000)).longValue();
            lV += (lW << (i * 8));
          }
          vID = lV;
          mDbPrm.updateParmVisitorId(vID);
        }
        mDbPrm.close();
      }
      lVId = vID;
    }
    return lVId;
  }

  static private final CrashReporter crashReporter = new CrashReporter();

  static CrashListener getCrashListener() {
    if (adk.getContext() != null) {
      crashReporter.setPackageFilter(adk.getContext().getApplicationContext().getPackageName());
    }
    return crashReporter;
  }

  static int sendCrashData(String zipFileName, Map<String, String> parms) {
    int respCode = 500; // return error code if the message can't be sent

    if (zipFileName != null) {
      // On the main thread the network post runs on a worker thread. After 5 seconds the code
      // takes whatever code is set, 500 if it has not finished.
      boolean isMainThread = (Thread.currentThread() == Looper.getMainLooper().getThread());

      /*
       * On the main thread, post the crash report from a new thread
       * and wait up to 5 seconds for it to complete.
       */

      if (isMainThread) {
        PostCrashReportThread t = new PostCrashReportThread(zipFileName, parms);
        t.start();
        try {
          t.join(5000L);
        } catch (InterruptedException e) {
          // Don't worry about it.
        }
        respCode = t.getRespCode();
      } else {
        // we can do this in here.
        respCode = postCrashData(zipFileName, parms);
      }
    }
    return respCode;
  }

  private static int postCrashData(String zipFileName, Map<String, String> parms) {
    return CommHandler.getInstance().sendCrashFile(adk, zipFileName, parms);
  }

  private static class PostCrashReportThread extends Thread {

    private int respCode = 500;
    private String zipFileName;
    private Map<String, String> parms;

    private PostCrashReportThread(String zipFileName, Map<String, String> parms) {
      this.setName("POST CrashReport");
      this.zipFileName = zipFileName;
      this.parms = parms;
    }

    public void run() {
      respCode = postCrashData(zipFileName, parms);
    }

    private int getRespCode() {
      return respCode;
    }
  }

  public static void removeFromCalloutTable(CustomSegment seg) {
    mCalloutTable.removeActionSendEvent(seg);

  }

  protected static int endVisit(UemAction parentAction) {
    if (Global.DEBUG) {
      Utility.zlogD(TAG, "Ending current visit of session " + mocSegment.getSessionId());
    }
    SessionSegment endVisit = SessionSegment.createEndSessionEvent(Session.currentSession().getRunningTime());
    if (parentAction != null) {
      endVisit.setParentTagId(parentAction.getTagId());
    }
    saveSegment(endVisit);
    // clear any lifecycle data for this session
    LcContext.getInstance().resetLifecycleData();
    // The end-visit event is saved under the old session before a new session is forced.
    return startNewSession(true);
  }

}
