package com.elnetec.apm.uem.mobile.android;

import java.util.Vector;

/**
 * Keeps the open actions of each thread, so that a web request or event made on a thread can be
 * parented to the action most recently entered there, and all open actions can be closed at once.
 */
public final class ActionThreadLocal {

	private static final ThreadLocal<Vector<UemAction>> threadActions = new ThreadLocal<Vector<UemAction>>() {
		@Override
		protected Vector<UemAction> initialValue() {
			return new Vector<UemAction>();
		}
	};

	private static final Vector<UemAction> openActions = new Vector<UemAction>();

	private ActionThreadLocal() {
	}

	/** Adds an action entered on this thread. */
	public static void addAction(UemAction action) {
		threadActions.get().add(action);
		openActions.add(action);
	}

	/** Forgets an action that was left, on whatever thread. */
	static void removeAction(UemAction action) {
		threadActions.get().remove(action);
		openActions.remove(action);
	}

	/** @return the open action most recently entered on this thread, or null */
	public static UemAction getCurrentAction() {
		Vector<UemAction> actions = threadActions.get();
		synchronized (actions) {
			for (int i = actions.size() - 1; i >= 0; i--) {
				UemAction action = actions.get(i);
				if (!action.isFinalized()) {
					return action;
				}
				// left on another thread
				actions.remove(i);
			}
		}
		return null;
	}

	/** Leaves every open action. */
	public static void closeAll() {
		for (UemAction action : new Vector<UemAction>(openActions)) {
			action.leaveAction();
		}
		openActions.clear();
	}
}
