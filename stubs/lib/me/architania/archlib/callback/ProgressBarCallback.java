// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.callback;

/** Told when a queued request starts and stops; called from the queue's worker thread. */
public interface ProgressBarCallback {
	void startProgressBar();

	void stopProgressBar();
}
