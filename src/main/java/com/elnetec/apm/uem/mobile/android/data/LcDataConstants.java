package com.elnetec.apm.uem.mobile.android.data;

/**
 * Names of the lifecycle data the agent captures.
 */
public final class LcDataConstants {

	/** The activity lifecycle states; a state's name is the name of its child event. */
	public enum LcState {
		onActivityCreate, onActivityStart, onActivityRestart, onActivityResume, onActivityPostResume, onActivityPause,
		onActivityStop, onActivityDestroy
	}

	private LcDataConstants() {
	}
}
