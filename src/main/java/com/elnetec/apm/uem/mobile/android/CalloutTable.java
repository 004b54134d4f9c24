package com.elnetec.apm.uem.mobile.android;

import java.util.Vector;

/**
 * Decides at each timer tick whether stored events are sent now. Events are sent at the first tick
 * after they were stored while no action is open; while actions are open they wait, but for no
 * more than the send event timeout (in ticks) after the first of them was stored. It also holds the
 * actions saved before the agent was started, until the timer writes them.
 */
final class CalloutTable {

	/** An action's data saved before startup. */
	static final class PendingItem {
		final String data;

		PendingItem(String data) {
			this.data = data;
		}
	}

	private long sendEventTimeoutTicks;
	private long tick = 0;
	/** Tick at which the oldest unsent event was stored, -1 when there is none. */
	private long firstEventTick = -1;
	private final Vector<CustomSegment> openActions = new Vector<CustomSegment>();
	private Vector<PendingItem> pendingItems = new Vector<PendingItem>();

	CalloutTable(int sendEventTimeoutTicks) {
		this.sendEventTimeoutTicks = sendEventTimeoutTicks;
	}

	synchronized void changeSendEventTimeout(long ticks) {
		sendEventTimeoutTicks = ticks;
	}

	/** An action was entered. */
	synchronized void addActionEvent(UemAction action) {
		openActions.add(action);
	}

	/** An action was left and stored. */
	synchronized void removeActionSendEvent(CustomSegment action) {
		openActions.remove(action);
		addOtherEvent();
	}

	/** An event was stored. */
	synchronized void addOtherEvent() {
		if (firstEventTick < 0) {
			firstEventTick = tick;
		}
	}

	/** Called once per tick. */
	synchronized boolean isItTimeToSend() {
		tick++;
		if (firstEventTick < 0) {
			return false;
		}
		if (openActions.isEmpty() || tick - firstEventTick >= sendEventTimeoutTicks) {
			firstEventTick = -1;
			return true;
		}
		return false;
	}

	synchronized void purge() {
		openActions.clear();
		firstEventTick = -1;
	}

	synchronized void addPendingItem(String data) {
		pendingItems.add(new PendingItem(data));
	}

	/** @return the saved actions, null when there are none */
	synchronized Vector<PendingItem> removePendingItems() {
		if (pendingItems.isEmpty()) {
			return null;
		}
		Vector<PendingItem> items = pendingItems;
		pendingItems = new Vector<PendingItem>();
		return items;
	}
}
