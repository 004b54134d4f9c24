package com.elnetec.android.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants.LcState;
import com.elnetec.apm.uem.mobile.android.intf.AppStateListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Utility for misc life cycle use, there's only one instance of this for each component.
 */
public final class LcUtility 
{
	private final static String LOGTAG = Global.LOG_PREFIX + LcUtility.class.getSimpleName();
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private final static LcUtility theInstance= new LcUtility();
	
	/**
	 * The map is static and shared across all uses; entries are keyed by the activity's class
	 * name and identity hash, so a session reset does not change an activity's key.
	 */
	private final static Hashtable<String, LcDataConstants.LcState> activityState = new Hashtable<String, LcDataConstants.LcState>();
	private ArrayList<AppStateListener> appStatelisteners = new ArrayList<AppStateListener>(2);

	private String currentActivityName;
	private boolean applInBg = false;
	private boolean tryGetTask = true;
	
	private LcUtility()
	{	
	}
	
	/**
	 * Get the instance of this class
	 * @return the LcUtility
	 */
	public static LcUtility getInstance()
	{
		return theInstance;
	}
	
	public String getCurrentActivityName()
	{
		return this.currentActivityName;
	}
	
	public void registerAppStateListener(AppStateListener listener)
	{
		if (appStatelisteners != null)
		{
			appStatelisteners.add(listener);
		}
	}

	/**
	 *  update the current activity state
	 */
	void setActivityStateChange(Activity activity, LcDataConstants.LcState state)
	{		
		if (activity == null || state == null)
		{
			return;
		}
					
		String key = activity.getClass().getSimpleName() + activity.hashCode();
		
		activityState.put(key, state);	
			
		switch (state)
		{
		case onActivityStart:
			// Foreground listeners fire only on the first start after a background transition,
			// because applInBg is then cleared.
			currentActivityName = activity.getClass().getSimpleName();
			
			if (applInBg)
			{
				for (AppStateListener lsn : appStatelisteners)
				{
					lsn.onAppGoesFg();
				}
				applInBg = false;
			}
			break;					
							
		case onActivityStop:
			Context ctx = activity.getApplicationContext();
			// The stopping activity is recorded as onActivityStop before this check, so the
			// fallback check counts it as stopped.
			applInBg = isAppGoingBg(ctx, activity.isFinishing(), activity.isTaskRoot());
			if (applInBg)
			{
				for (AppStateListener lsn : appStatelisteners)
				{
					lsn.onAppGoesBg();
				}
			}
			
			// The entry is removed only after the background check, which needs the stopping
			// activity still in the table.
			activityState.remove(key);
			break;
			
		default:
			break;
		}
	}
	
	private boolean isAppGoingBg(Context ctx, boolean actIsFinishing, boolean actIsRoot)
	{
		boolean isBg = false;
		
		List<ActivityManager.RunningTaskInfo> rtiList = null;		
		
		if (tryGetTask && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			ActivityManager activityMgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			
			if (activityMgr != null)
			{
				try
				{
					// Once this call throws, tryGetTask stays false and every later check uses
					// only the activity-state table.
					rtiList = activityMgr.getRunningTasks(1);
				}
				catch (Exception e)
				{
					tryGetTask = false;
				}
			}
		}
		
		if (rtiList == null || rtiList.isEmpty())
		{
			// With no task list, the result depends on the recorded states of the tracked
			// activities.
			isBg = isAppGoingBg(actIsFinishing, actIsRoot);
		}
		else
		{
			ComponentName rootActivity = rtiList.get(0).topActivity;
			
			// The app is in the background only when the top activity of the front task belongs to
			// another package.
			if (!rootActivity.getPackageName().equals(ctx.getPackageName()))
			{
				isBg = true;
			}
		}

		applInBg = isBg;

		return isBg;
	}
	
	private boolean isAppGoingBg(boolean actIsFinishing, boolean actIsRoot)
	{
		boolean appIsExiting = actIsFinishing && actIsRoot;
		boolean appGoesBg = true;
		
		// task root activity always first in stack and no longer active once it no longer live (onStop)
		// even after stop(), Activity remains in memory in case onStart is called later (if a later visible activity is destroyed and this one in stack still alive)
		// so the hashtable may have the last activity stayed in memory even after onStop
		if(!appIsExiting || activityState.size() > 1)
		{
			// if ANY one of the tracked activities is in a state other than onStop, the app is not going BG
			// assume app goes into BG until proven otherwise
			Enumeration<LcState> elements = activityState.elements();
		
			while (elements.hasMoreElements())
			{
				LcState activityStateDetail = elements.nextElement();
				
				// A single activity in any state other than stop is enough to keep the app in the
				// foreground.
				if (!activityStateDetail.equals(LcState.onActivityStop))
				{
					appGoesBg = false;
					break;
				}
			}		
		}
		else
		{
			if (Global.DEBUG)
			{
				Utility.zlogD(LOGTAG, "App is exiting");
			}
			appGoesBg = appIsExiting;
		}
		
		return appGoesBg;
	}
	
	static Properties loadRuntimeProp(Context context)
	{		
	    Properties prop = null;
	    InputStream in = null;
		
		if (context != null)
		{
			try
			{
				in = context.getAssets().open ("cpwrUEM-instr-runtime.properties");
				Properties tmp = new Properties();
				tmp.load(in);
				
				// An empty file is treated like a missing one, and null is returned.
				if (!tmp.isEmpty())
				{
					prop = tmp;
				}
			    
			}
			catch (Exception e)
			{
				if (Global.DEBUG)
				{
					Utility.zlogI(LOGTAG, "Runtime property file not found... " + e.toString());
				}
			}
			finally
			{
				if (in != null)
				{
					try 
					{
						in.close();
					} 
					catch (IOException e) 
					{
					}
				}
			}
		}
		
		return prop;
	}
}
