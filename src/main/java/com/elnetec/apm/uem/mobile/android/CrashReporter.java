package com.elnetec.apm.uem.mobile.android;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.crash.CrashListener;
import com.elnetec.apm.uem.mobile.android.crash.CrashProcessor;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An instance of this class is called when an uncaught exception occurs (crash).
 * The crash source line and the crash reason are collected. The crash event
 * and the zip file containing the full stack trace are sent to the
 * Elnetec UEM Collector Server.
 * <p>
 * A crash instance ID is created from the crash source line and Reason fields.
 * A crash instance file is created in the cache directory.  The file is used
 * on future crashes to determine if this is a new crash instance. The old crash
 * instance will be used if a crash instance is also stored in the cache. The
 * crash instance ID will remain the same for 7 days before a new crash
 * instance ID will be generated.  The last saved crash time is tracked in
 * the crash instance file to determine whether a new crash instance ID should
 * be used for the latest crash.
 */
public class CrashReporter implements CrashListener {
	private static final String			LOGTAG			= Global.LOG_PREFIX + CrashReporter.class.getSimpleName();
	private static boolean				hasCrashed		= false;

	private String						packageFilter;

	/**
	 * Sets the filter for deciding which application package should be used
	 * for the crash source line.
	 * <p>
	 * For example, set the filter to "com" if the assumption is that the
	 * application code is under Java package com.
	 *
	 * @param packageFilter
	 * 			Set the crash source line package when analyzing crashes.
	 */
	public void setPackageFilter(String packageFilter) {
		this.packageFilter = packageFilter;

	    if (Global.DEBUG) { Utility.zlogI(LOGTAG, "Set package filter to " + packageFilter); }
	}

	static boolean hasCrashed() {
		return hasCrashed;
	}

	@Override
	public void notifyCrash(Thread thread, Throwable ex, long timestamp) {
		hasCrashed = true;

		int state = ElnetecUEM.uemCaptureStatus();
		if (state == 1 || state == -1) {
		    Utility.zlogI(LOGTAG, "Not reporting uncaught exception due to UEM state=" + state);
		    return;
		}

		// reportCrash calls flushDataAndShutdown() after the crash data is written.
		reportCrash(thread, ex, timestamp);
	}

	private synchronized void reportCrash(Thread thread, Throwable ex, long timestamp) {
		// Extract desired data from stack trace.
		CrashProcessor tt = new CrashProcessor(thread, ex);
		CrashInstance crash = new CrashInstance(tt.getReason(), tt.getSourceLine(packageFilter), timestamp, Core.getSessionId());

		// Determine whether the stack trace should be sent.
		boolean isNewCrash = crash.isNewCrash();

	    if (Global.DEBUG) {
	    	Utility.zlogD(LOGTAG, "isNewCrash = " + isNewCrash);
	    	Utility.zlogD(LOGTAG, "Reason = " + tt.getReason());
	    	Utility.zlogD(LOGTAG, "Default source line = " + tt.getSourceLine());
	    	Utility.zlogD(LOGTAG, "Source line for package = " + tt.getSourceLine(packageFilter));
	    }

	    boolean sendCrashData = (isNewCrash && Core.shouldSendCrashData());
		int stackTraceLines = sendCrashData ? 0 : 10;

		StringBuilder sb = tt.getStackTrace(stackTraceLines);
		String crashZipFile = null;
		if (sendCrashData) {
			crashZipFile = zipCrashData(sb);
			sb = new StringBuilder(tt.getReason());
		}
		CustomSegment oaSeg = getCrashEvent(tt.getExClassName(), sb, crash);

		if (sendCrashData) {
			if (200 == sendCrashData(crashZipFile, oaSeg)) {
				crash.storeCrashInstance();
			} else {
				// Crash instance is not stored so we will resend the crash data on the next crash.
	            // Generate the event data again with a truncated stacktrace.
				sb = tt.getStackTrace(10);
				Core.saveSegment(getCrashEvent(tt.getExClassName(), sb, crash));
			}
		} else {
			Core.saveSegment(oaSeg);
		}

		// Our crash reporting artifacts are written.  Now shutdown the ADK.
		LcContext.getInstance().forceCloseActiveActions("unhandled exception");
		if (!Core.isPremium()) {
		    SessionWatchdog.getInstance().endThisSession();
		}
		Core.flushDataAndShutdown();
	}

	/**
	 * Creates an event for the crash and attaches it to the open action, if any.
	 *
	 * @param crashEventName
	 * 			Name of crash event.
	 * @param stackTrace
	 * 			Stack trace associated with the crash.
	 * @param crash
	 * 			Crash instance containing metadata properties.
	 * @return
	 * 			CrashSegment containing details about the crash.
	 */
	private CrashSegment getCrashEvent(String crashEventName, StringBuilder stackTrace, CrashInstance crash) {
		// Check to see if a current open action exists.
		long parentTagId = 0;
		UemAction action = LcContext.getInstance().getCurrentAction();
		if (action == null)
		{
			action = AutoUemAction.getAutoUemAction();
		}
		if ( action != null )
		{
			if (action.isFinalized()) {
				action = null;
			} else {
				parentTagId = action.getTagId();
			}
		}
		CrashSegment oaSegment = getCrashSegment(crashEventName, stackTrace, crash, parentTagId);
		if (action != null) {
			action.addChildEvent(oaSegment);
		}
		return oaSegment;
	}

	/**
	 * Creates the crash event data for the Elnetec UEM Collector Server.
	 *
	 * @param crashEventName
	 * 			Name of crash event.
	 * @param stackTrace
	 * 			Stacktrace of crash or related crash data.
	 * @param crash
	 * 			Crash instance containing metadata properties.
	 * @param parentTagId
	 * 			OneAgent/Agentless Tag ID of crash's parent action. This is
	 * 			0 if there is no parent action.
	 * @return
	 * 			CrashSegment containing details about the crash.
	 */
	private CrashSegment getCrashSegment(String crashEventName, StringBuilder stackTrace, CrashInstance crash, long parentTagId) {
		// Create a crash segment
		CrashSegment oaSegment = new CrashSegment(crashEventName, stackTrace.toString(), parentTagId);
		String crashEventTime = crash.getProperty("eventTime");
		if (crashEventTime == null) {
			crashEventTime = crash.getProperty("timestamp");
			crash.setProperty("eventTime", crashEventTime);
		}
		oaSegment.setCrashEventTime(crashEventTime);
		oaSegment.setCrashSessionID(crash.getProperty("sessionID"));
		oaSegment.setExtraData(Core.getOcvbString());

		return oaSegment;
	}

	private int sendCrashData(String crashZipFile, CustomSegment oaSeg) {
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("oa", oaSeg.createEventData(AdkSettings.getInstance().isRuxit));
		parms.put("ocvb", oaSeg.getExtraData());
		return Core.sendCrashData(crashZipFile, parms);
	}

	/**
	 * Zip up the stack trace and return the zip file name.
	 *
	 * @param stackTrace
	 * 			Stacktrace of the crash to be saved in a zip file.
	 * @return
	 * 			Crash stacktrace zip file name.
	 */
	private String zipCrashData(StringBuilder stackTrace) {
		String zipFileName = null;
		if (stackTrace != null) {
			String fullstack = stackTrace.toString().replaceAll("!:-:!", "\n");
			String dir = "";
			File dirfile = Core.getCacheLocation();
			if (dirfile != null) {
				dir = dirfile.getAbsolutePath();
			}

			zipFileName = dir + File.separator + "crash.zip";
			try {
				ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFileName));
				try {
					ZipEntry zipEntry = new ZipEntry("crash.log");
					zout.putNextEntry(zipEntry);
					byte[] buffer = fullstack.getBytes();
					zout.write(buffer, 0, buffer.length);
					zout.closeEntry();
				} finally {
					zout.close();
				}
				if (Global.DEBUG) { Utility.zlogD(LOGTAG, String.format("Zipped %s bytes to %s", fullstack.length(), zipFileName)); }
			} catch (IOException ex) {
				Utility.zlogD(LOGTAG, "Failed to create stacktrace zip file ", ex);
				zipFileName = null;
			}
		}
		return zipFileName;
	}

	/**
	 * Crash instance used to distinguish a new crash from an old crash.
	 */
	class CrashInstance extends Properties {
		private static final long serialVersionUID = 1L;
		private static final String FILE_NAME_PATTERN	= "crashInstance.";
		private static final String REASON			= "reason";
		private static final String SOURCE_LINE		= "sourceLine";
		private static final String TIMESTAMP		= "timestamp";
		private static final String SESSION_ID		= "sessionID";
		private static final String EVENT_TIME		= "eventTime";

		/**
		 * Creates an instance of a crash to be used to determine whether the crash is new.
		 *
		 * @param reason
		 * 			Reason for the crash.
		 * @param sourceLine
		 * 			Crash source line associated with the crash.
		 * @param timestamp
		 * 			Crash timestamp set during the crash event.
		 * @param sessionId
		 * 			Crash session Id set during the crash event.
		 */
		CrashInstance(String reason, String sourceLine, long timestamp, long sessionId) {
			setProperty(REASON, reason);
			setProperty(SOURCE_LINE, sourceLine);
			setProperty(TIMESTAMP, String.valueOf(timestamp));
			setProperty(SESSION_ID, String.valueOf(sessionId));
		}

		// Used when loading a stored crash instance from a file.
		private CrashInstance() {}

		/**
		 * Returns true if this crash is a new crash.
		 */
		boolean isNewCrash() {
			File cacheFolder = Core.getCacheLocation();
			File[] crashList = cacheFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().startsWith(FILE_NAME_PATTERN);
				}
			});

			boolean rc = true;
			if (crashList != null && crashList.length >= 1) {
				for(File f : crashList) {
					if (Global.DEBUG) { Utility.zlogD(LOGTAG, "checking " + f.getAbsolutePath()); }
					CrashInstance ci = readCrashInstance(f);
					if ((ci != null) && equalsIgnoreTime(ci)) {
						if (isExpired(getTimestamp(), ci.getTimestamp())) {
							// Expired
							if (!f.delete()) {
								// Failed to delete the crashInstance file.
								if (Global.DEBUG) { Utility.zlogD(LOGTAG, "Failed to delete " + f.getAbsolutePath()); }
							}
						} else {
							// Matches an existing crash & is not expired.
							// Update timestamp, sessionID, & eventTime which will be sent with the new crash event.
							setProperty(TIMESTAMP, ci.getProperty(TIMESTAMP));
							setProperty(SESSION_ID, ci.getProperty(SESSION_ID));
							setProperty(EVENT_TIME, ci.getProperty(EVENT_TIME));
							rc = false;
						}

						break;
					}
				}
			}

			return rc;
		}

		private long getTimestamp() {
			return parseLongProperty(TIMESTAMP);
		}

		boolean equals(CrashInstance ci) {
			return equalsIgnoreTime(ci) && !isExpired(getTimestamp(), ci.getTimestamp());
		}

		boolean equalsIgnoreTime(CrashInstance ci) {
			boolean rc = false;

			if (ci != null) {
				String reason = getProperty(REASON);
				if (reason == null || reason.equals(ci.getProperty(REASON))) {
					String sourceLine = getProperty(SOURCE_LINE);
					if (sourceLine == null || sourceLine.equals(ci.getProperty(SOURCE_LINE))) {
						rc = true;
					}
				}
			}
			return rc;
		}

		private boolean isExpired(long timestamp1, long timestamp2) {
            long timeDiff = timestamp1 - timestamp2;
            if (timeDiff < 0) {
                timeDiff *= -1;
            }
			return timeDiff >= 7 * 24 * 60 * 60 * 1000;
		}

		private CrashInstance readCrashInstance(File fileName) {
			CrashInstance ci;
			try {
				ci = new CrashInstance();
				FileInputStream in = new FileInputStream(fileName);
				try {
					ci.load(in);
				} finally {
					in.close();
				}
			} catch (Exception ex) {
				ci = null;
			}
			return ci;
		}

		private boolean storeCrashInstance() {
			File cacheFolder = Core.getCacheLocation();
			boolean rc = true;
			try {
				FileOutputStream out = new FileOutputStream(cacheFolder.getAbsolutePath() + File.separator + FILE_NAME_PATTERN + getProperty(TIMESTAMP));
				try {
					store(out, null);
				} finally {
					out.close();
				}
			} catch (Exception ex) {
				rc = false;
				Utility.zlogD(LOGTAG, "Failed to save crash file", ex);
			}

			return rc;
		}

		private long parseLongProperty(String propertyName) {
			long l = 0;
			try {
				l = Long.parseLong(getProperty(propertyName));
			} catch(Exception ex) {}

			return l;
		}
	}
}
