package com.elnetec.apm.uem.mobile.android.db;

import com.elnetec.apm.uem.mobile.android.Core;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.LinkedList;

/**
 * Queues the events to store and writes them to the event table in batches, from its own thread
 * about once a second or at once through flushQueue().
 */
public final class DatabaseWriteQueue {
	private static final String TAG = Global.LOG_PREFIX + DatabaseWriteQueue.class.getSimpleName();
	private static final long WRITE_INTERVAL_MS = 1000;
	private static final DatabaseWriteQueue theInstance = new DatabaseWriteQueue();

	/** One event to store: its common segments, its own data and its session. */
	public static class DatabaseRecord {
		public final String sObvc;
		public final String sOa;
		public final long sessionId;

		public DatabaseRecord(String sObvc, String sOa, long sessionId) {
			this.sObvc = sObvc;
			this.sOa = sOa;
			this.sessionId = sessionId;
		}
	}

	private LinkedList<DatabaseRecord> queue = new LinkedList<DatabaseRecord>();
	private Thread writer = null;

	private DatabaseWriteQueue() {
	}

	public static DatabaseWriteQueue getInstance() {
		return theInstance;
	}

	public synchronized void accept(DatabaseRecord record) {
		queue.add(record);
	}

	/** Writes every queued record now. */
	public void flushQueue() {
		LinkedList<DatabaseRecord> batch;
		synchronized (this) {
			if (queue.isEmpty()) {
				return;
			}
			batch = queue;
			queue = new LinkedList<DatabaseRecord>();
		}
		IDatabaseEvent db = Core.mDbEvt;
		if (db == null) {
			Utility.zlogE(TAG, "No event database, dropped " + batch.size() + " events");
			return;
		}
		if (Global.DEBUG) {
			Utility.zlogD(TAG, "Writing " + batch.size() + " events");
		}
		db.insertBatch(batch);
	}

	/** Starts the writer thread, unless it runs already. */
	public synchronized void start() {
		if (writer != null && writer.isAlive()) {
			return;
		}
		writer = new Thread(Global.LOG_PREFIX + "DbWriter") {
			@Override
			public void run() {
				while (!isInterrupted()) {
					try {
						Thread.sleep(WRITE_INTERVAL_MS);
					} catch (InterruptedException e) {
						break;
					}
					flushQueue();
				}
				flushQueue();
			}
		};
		writer.setDaemon(true);
		writer.start();
	}

	/** Stops the writer thread, which writes what is left before it ends. */
	public synchronized void stopThread() {
		if (writer != null) {
			writer.interrupt();
			writer = null;
		}
	}
}
