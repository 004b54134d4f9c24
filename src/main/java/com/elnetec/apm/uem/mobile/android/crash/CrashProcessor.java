package com.elnetec.apm.uem.mobile.android.crash;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

/**
 * Crash processor - The main purpose of this class is to structure exception information into
 * fixed set of locations so that they can be ease persist in database
 * (e.g. exception class name goes into classname column, throwable reason string goes into title and
 * the rest of stacktrace goes into userdata).
 * The stacktrace is built in the following format:
 *
 *<pre>
 * text_reason_near_crash_location!:-:!at stackelement1!:-:!Caused by: another_exception!:-:!  at stackelement2!:-:!  at stackelement3
 *</pre>
 */
public class CrashProcessor {
	private static final String LOGTAG = Global.LOG_PREFIX + CrashProcessor.class.getSimpleName();
	private String reason = null;
	private String method = null;
	private int lineNum = -1;
	private String packagePrefix;
	private Throwable throwable;

	public CrashProcessor(Thread thread, Throwable throwable) {
		init(thread, throwable, null);

	}

	public CrashProcessor(Throwable throwable, String packagePrefix) {
		init(null, throwable, packagePrefix);

	}

	//
	// helper functions
	//

	private void init(Thread thread, Throwable throwable, String packagePrefix) {
		if (throwable == null) {
			throw new IllegalArgumentException("Expect a non null throwable!");
		}
		this.throwable = throwable;
		this.packagePrefix = packagePrefix;
		process(thread);
	}

	private void process(Thread thread) {
		String threadInfo = "";
		if (thread != null)
			threadInfo = " (in thread " + thread.getName() + ") ...";
		if (Global.DEBUG) {
			Utility.zlogE(LOGTAG, String.format("Processing exception %s", threadInfo), throwable);
		}
		// Only the exception's own toString is kept here; the source location is appended later by
		// getReason.
		reason = throwable.toString();

		parseCodeLine(packagePrefix);
	}

	/**
	 * Used the supplied packagePrefix in order to find the offending class. If the offending
	 * class can not be found, the first stacktrace elemement is used for a method name
	 * A null package prefix will only look at the first element of the stacktrace.
	 * 
	 * @param packagePrefix null or packagePrefix of entry Activity/Intent
	 */
	private void parseCodeLine(String packagePrefix) {
		// The innermost-but-one frame set is used: a wrapped exception reports its direct cause's
		// frames, and a throwable without a cause reports its own.
		Throwable theCause = getTheCause();
		StackTraceElement[] ste = theCause.getStackTrace();
		if (ste != null && ste.length >= 1) {
			try {
				for (int i = 0; i < ste.length; i++) {
					StackTraceElement ste1 = ste[i];
					if (packagePrefix == null) {
						setSourceLineInfo(ste1);
						break;
					} else if (ste1.getClassName().startsWith(packagePrefix)) {
						setSourceLineInfo(ste1);
						break;
					}
				}
				// With a prefix and no matching frame, lineNum is still -1, so the top frame of
				// the cause is used instead. A frame whose line number is unknown also leaves
				// lineNum negative and falls through to the top frame.
				if (packagePrefix != null && lineNum < 0) {
					setSourceLineInfo(ste[0]);
				}

			} catch (Exception ex) {
				Utility.zlogW(LOGTAG, "Failed to determined the crash method ... " + ex);
			}
		}
	}

	private void setSourceLineInfo(StackTraceElement ste) {
		lineNum = ste.getLineNumber();
		method = ste.getClassName() + "." + ste.getMethodName();
	}

	//
	// public interface
	//

	/**
	 * Get the thrown exception's class name.
	 */
	public String getExClassName() {
		return throwable.getClass().getName();
	}

	/**
	 * Get the reason for this crash. The reason is the exception's toString()
	 * followed by the source line where it occurred.
	 * 
	 * @return the deciphered reason for this crash
	 */
	public String getReason() {
		return reason + " near/at " + getSourceLine();
	}

	/**
	 * Get the source code line at the offending location (i.e. using the
	 * preconfig package prefix as hint.).
	 * 
	 * @return class/method/line num where this exception occurs.
	 */
	public String getSourceLine() {
		return getSourceLine(packagePrefix);
	}

	/**
	 * Get the source code line at the offending location, using the given
	 * package prefix as hint.
	 * 
	 * @return class/method/line num where this exception occurs.
	 */
	public String getSourceLine(String packagePrefix) {
		if (packagePrefix != null) {
			// A non-null prefix reruns the frame search and overwrites method and lineNum, so
			// later calls to the no-argument form return the last search's result. With a null
			// prefix the stored values are returned unchanged; they are "null:-1" if no frame was
			// found.
			parseCodeLine(packagePrefix);
		}
		return method + ":" + lineNum;
	}

	/**
	 * Get the full stack trace, or get a the top level stack frames showing the
	 * origin of the offending exception depending on the given maxLines input.
	 * Each line is terminated by "!:-:!".
	 * 
	 * @param maxLines
	 *            max number of stack lines to be included. To get the full
	 *            stack trace including all causes, pass in a value
	 *            equal or less than zero.
	 * 
	 */
	public StringBuilder getStackTrace(int maxLines) {
		// Any positive count returns only the top frames of the cause. Zero or a negative count
		// walks the whole cause chain.
		if (maxLines > 0) {
			return getShortStackTrace(maxLines);
		}
		StringBuilder stackTrace = new StringBuilder(getReason() + "!:-:!");
		// The chain starts at the cause, so the outer throwable's own frames are never listed
		// here. Its toString appears only inside the reason line.
		Throwable theCause = getTheCause();
		while (theCause != null) {
			stackTrace.append("Caused by: " + theCause.toString() + "!:-:!");
			StackTraceElement[] stes = theCause.getStackTrace();
			for (int i = 0; i < stes.length; i++) {
				stackTrace.append("  at " + stes[i] + "!:-:!");
			}
			theCause = theCause.getCause();
		}
		return stackTrace;
	}

	/**
	 * Get the short stack, just the top stack frames of the cause, showing the
	 * origin of the offending exception.
	 * 
	 * @param maxLines
	 *            the number of top stack trace frames to include
	 */
	private StringBuilder getShortStackTrace(int maxLines) {
		StringBuilder stackTrace = new StringBuilder(getReason() + "!:-:!");
		Throwable theCause = getTheCause();
		StackTraceElement[] stes = theCause.getStackTrace();
		// The count is clamped to the frame count, so for example a request for 10 lines with 4
		// frames yields 4 "at" lines.
		if (maxLines > stes.length) {
			maxLines = stes.length;
		}

		for (int i = 0; i < maxLines; i++) {
			stackTrace.append("at " + stes[i] + "!:-:!");
		}
		return stackTrace;
	}

	private Throwable getTheCause() {
		Throwable theCause = throwable.getCause();
		if (theCause == null)
			theCause = throwable;
		return theCause;
	}

	@Override
	public String toString() {
		// Class name, separator, reason line, then at most 10 top frames of the cause.
		return (this.getExClassName() + "!:-:!" + this.getStackTrace(10).toString());
	}
}
