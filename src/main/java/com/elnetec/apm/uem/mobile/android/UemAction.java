package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.comm.HttpConstants;
import com.elnetec.apm.uem.mobile.android.intf.UemActionListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Vector;

/**
 * A user action: entered by name, timed until it is left, then stored with its child events (such as
 * the request tags of its web requests) and sent. Actions nest: a child action names its parent by
 * the parent's tag id. Status codes: 2 done, -1 not monitoring, -4 unknown action, -6 already left.
 */
public class UemAction extends CustomSegment {
	private static final String LOGTAG = Global.LOG_PREFIX + UemAction.class.getSimpleName();

	private static final Vector<UemActionListener> actionListeners = new Vector<UemActionListener>();

	protected UemAction parentAction = null;
	private final Vector<CustomSegment> childEvents = new Vector<CustomSegment>();

	protected UemAction(String name, long parent_tag_id) {
		super(name, 1, parent_tag_id);
		// an action runs until it is left
		mEventEndTime = -1L;
		setFinalized(false);
	}

	/**
	 * Enters a new action, a child of the given parent when that is still open.
	 */
	static UemAction enterAction(String name, UemAction parent) {
		long parent_tag_id = 0L;
		if (parent != null && !parent.isFinalized()) {
			parent_tag_id = parent.getTagId();
		}
		UemAction action = new UemAction(name, parent_tag_id);
		if (parent_tag_id != 0) {
			action.parentAction = parent;
			parent.addChildEvent(action);
		}
		ActionThreadLocal.addAction(action);
		Core.addEvent(name, 1, null, parent_tag_id, action);
		return action;
	}

	/** Registers a listener told of every action that is left. */
	static void registerActionListener(UemActionListener listener) {
		actionListeners.add(listener);
	}

	/**
	 * Stores an event that has no parent action as a top-level event.
	 */
	static void addOrphanEvent(CustomSegment event) {
		Core.saveSegment(event);
	}

	public UemAction getParentAction() {
		return parentAction;
	}

	/** @return true only for the automatic actions made by the lifecycle capture */
	public boolean isInternalAutoAction() {
		return false;
	}

	void addChildEvent(CustomSegment event) {
		childEvents.add(event);
	}

	protected Vector<CustomSegment> getChildEventVector() {
		return childEvents;
	}

	/**
	 * @return -6 when the action was left already, else 2
	 */
	protected int getPreconditions() {
		if (isFinalized()) {
			return -6;
		}
		return 2;
	}

	/**
	 * Leaves the action: it ends now and is stored with its child events for sending.
	 *
	 * @return 2, or the code of getPreconditions() when it does not allow leaving
	 */
	public int leaveAction() {
		int rc = getPreconditions();
		if (rc != 2) {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, String.format("leaveAction %s: %s", getName(), rc));
			}
			return rc;
		}
		Core.addEvent(getName(), 2, null, getParentTagId(), this);
		ActionThreadLocal.removeAction(this);
		for (UemActionListener listener : new Vector<UemActionListener>(actionListeners)) {
			listener.onLeaveAction(this);
		}
		return 2;
	}

	/**
	 * @return the request tag the server joins a web request to this action by, "" while the agent
	 *         is not monitoring; it is added to the action as a child event
	 */
	public String getRequestTag() {
		if (!Core.isUemActive() || isFinalized()) {
			return "";
		}
		String tag = Core.getRequestTag(getTagId());
		addChildEvent(new CustomSegment(tag, 100, getTagId()));
		return tag;
	}

	/** @return the name of the request header that carries getRequestTag() */
	public String getRequestTagHeader() {
		return HttpConstants.REQUEST_TAG_HEADER;
	}

	/** Reports an error of this action. */
	public int reportError(String errorName, int errorCode) {
		return report(errorName, 10, String.valueOf(errorCode));
	}

	/** Reports a named event of this action. */
	public int reportEvent(String eventName) {
		return report(eventName, 4, null);
	}

	public int reportValue(String valueName, int value) {
		return report(valueName, 6, String.valueOf(value));
	}

	public int reportValue(String valueName, double value) {
		return report(valueName, 7, String.valueOf(value));
	}

	public int reportValue(String valueName, String value) {
		return report(valueName, 8, value);
	}

	private int report(String name, int type, String value) {
		int rc = getPreconditions();
		if (rc == 2) {
			Core.addEvent(name, type, value, getTagId(), null);
		}
		return rc;
	}

	/**
	 * The action's record followed by those of its child events; child actions are stored on their
	 * own when they are left.
	 */
	@Override
	protected StringBuilder buildDtMessage() {
		StringBuilder sb = super.buildDtMessage();
		for (CustomSegment child : new Vector<CustomSegment>(childEvents)) {
			if (!(child instanceof UemAction)) {
				sb.append(child.buildDtMessage());
			}
		}
		return sb;
	}
}
