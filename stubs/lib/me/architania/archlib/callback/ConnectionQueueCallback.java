// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.callback;

/**
 * Receives the answer of one queued request, on the queue's worker thread. returnCode is the HTTP
 * status with the body, or -1 when the request failed, with the error message's bytes.
 */
public interface ConnectionQueueCallback {
	void processResponse(int returnCode, byte[] response);
}
