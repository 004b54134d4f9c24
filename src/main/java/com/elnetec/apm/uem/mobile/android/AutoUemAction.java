package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The automatic parent action of the lifecycle capture ("Loading ..."). Only one exists at a time. Its
 * timer leaves it once no child action has been running for the auto action timeout; a child
 * action cancels the timer while it runs and starts it again when it ends.
 */
public final class AutoUemAction extends UemAction {
	private static final String LOGTAG = Global.LOG_PREFIX + AutoUemAction.class.getSimpleName();

	/** Runtime property with the auto action timeout in ms. */
	private static final String TIMEOUT_PROPERTY = "cpwrUEM_autoAction.timeout";
	private static final long DEFAULT_TIMEOUT_MS = 500L;

	private static long timeoutMs = DEFAULT_TIMEOUT_MS;
	private static AutoUemAction current = null;

	private Timer timer = null;

	private AutoUemAction(String name) {
		super(name, 0L);
	}

	/** Takes the auto action timeout from the runtime properties, if they set one. */
	public static void setAutoInstrProperties(Properties prop) {
		timeoutMs = DEFAULT_TIMEOUT_MS;
		if (prop != null) {
			String value = prop.getProperty(TIMEOUT_PROPERTY);
			if (value != null) {
				Integer i = Utility.parseInt(TIMEOUT_PROPERTY, value, 0, Integer.MAX_VALUE);
				if (i != null) {
					timeoutMs = i;
				}
			}
		}
	}

	/** @return the open auto action, or null */
	public static synchronized AutoUemAction getAutoUemAction() {
		if (current != null && current.isFinalized()) {
			current = null;
		}
		return current;
	}

	/**
	 * Makes a new auto action and starts its timer.
	 *
	 * @param startTime its start in ms of session running time, or a negative value for now
	 */
	public static synchronized AutoUemAction createAutoUemAction(String name, long startTime) {
		AutoUemAction action = new AutoUemAction(name);
		if (startTime >= 0) {
			action.setStartTime(startTime);
		}
		Core.addEvent(name, 1, null, 0L, action);
		current = action;
		action.startTimer();
		return action;
	}

	/** Leaves the open auto action, if any. */
	public static void closeAll() {
		AutoUemAction action = getAutoUemAction();
		if (action != null) {
			action.cancelTimer();
			action.leaveAction();
		}
	}

	@Override
	public boolean isInternalAutoAction() {
		return true;
	}

	/** (Re)starts the timer that leaves this action after the timeout. */
	public synchronized void startTimer() {
		cancelTimer();
		if (isFinalized()) {
			return;
		}
		timer = new Timer(Global.LOG_PREFIX + "AutoAction", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (Global.DEBUG) {
					Utility.zlogD(LOGTAG, "Auto action timed out: " + getName());
				}
				leaveAction();
			}
		}, timeoutMs);
	}

	public synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** Drops this action without sending it. */
	public void discardAction() {
		cancelTimer();
		updateEndTime();
		Core.removeFromCalloutTable(this);
		synchronized (AutoUemAction.class) {
			if (current == this) {
				current = null;
			}
		}
	}

	@Override
	public int leaveAction() {
		cancelTimer();
		int rc = super.leaveAction();
		synchronized (AutoUemAction.class) {
			if (current == this) {
				current = null;
			}
		}
		return rc;
	}
}
