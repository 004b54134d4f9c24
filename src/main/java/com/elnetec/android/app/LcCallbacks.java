package com.elnetec.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants.LcState;

/**
 * The activity lifecycle capture: registered with the app when LcContext is made with lifecycle
 * callbacks, it times each activity's display as an action, from its creation (or its start, when
 * shown again) to its first frame after resume, with the lifecycle states as child events, and
 * tells LcUtility of each state so it can tell when the app goes into the background.
 */
public class LcCallbacks implements Application.ActivityLifecycleCallbacks {

	/** The callbacks registered last; a new LcContext's callbacks replace them. */
	private static LcCallbacks registered = null;

	LcCallbacks() {
		Context ctx = AdkSettings.getInstance().getContext();
		if (ctx != null && ctx.getApplicationContext() instanceof Application) {
			Application app = (Application) ctx.getApplicationContext();
			if (registered != null) {
				app.unregisterActivityLifecycleCallbacks(registered);
			}
			app.registerActivityLifecycleCallbacks(this);
			registered = this;
		}
	}

	private void enter(Activity activity, LcState state) {
		LcUtility.getInstance().setActivityStateChange(activity, state);
		LcContext.getInstance().enterAction(activity, state);
		LcContext.getInstance().addEvent(activity, state);
	}

	private void event(Activity activity, LcState state) {
		LcUtility.getInstance().setActivityStateChange(activity, state);
		LcContext.getInstance().addEvent(activity, state);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		enter(activity, LcState.onActivityCreate);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		enter(activity, LcState.onActivityStart);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		event(activity, LcState.onActivityResume);
	}

	@Override
	public void onActivityPostResumed(Activity activity) {
		event(activity, LcState.onActivityPostResume);
		LcContext.getInstance().leaveAction(activity, LcState.onActivityPostResume);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityPause);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityStop);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityDestroy);
		LcContext.getInstance().leaveAction(activity, LcState.onActivityDestroy);
	}
}
