package com.elnetec.android.app;

import android.app.Activity;
import android.content.Context;

import com.elnetec.apm.uem.mobile.android.ActionThreadLocal;
import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.AppFgBgStateListener;
import com.elnetec.apm.uem.mobile.android.AutoUemAction;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.LcAction;
import com.elnetec.apm.uem.mobile.android.UemAction;
import com.elnetec.apm.uem.mobile.android.WebReqUrlFilterManager;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants.LcState;
import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.intf.AppStateListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Maintains the LifeCycle context with lifecycle specific states/information e.g. action map, includes, etc<br/>
 * This is a singleton implementation.  
 */
final public class LcContext 
{
	private final static String LOADING = "Loading ";
	private final static String APPSTART_ACTION = "AppStartAction";
	private final static String LOGTAG = Global.LOG_PREFIX + LcContext.class.getSimpleName();

	/** A global object of context   */
	private static LcContext theInstance = null;
	/** Application id   */
	private static String applId = null;	
	/** Application or Activity name for human consumption   */
	private static String applName = null;
	
	private static AtomicLong sessionIdentifier = null; 
	/** Runtime properties read from the runtime config file   */
	private static Properties autoInstrRuntimeProps = null;
	/** The lifecycle callback for activities.  Note: Could be NULL!  */
	private LcCallbacks lifecycleCB = null;	
	/** The boolean flag for data capturing mode.  If TRUE, data are collected, otherwise, not   */
	private AtomicBoolean captureMode = new AtomicBoolean(true);
	/**  A hashmap of activity names and user actions to keep track of */
	private static HashMap<String, LcAction> actionMap;
	/**  A vector of activity names and LC user actions to keep track of */
	private static Vector<LcAction> actionVector;
	private AtomicBoolean isForceClosing = new AtomicBoolean(false);
	
	
	// 
	// no one else can create an instance
	//
	private LcContext()
	{
		// The private constructor never registers lifecycle callbacks and passes a null context,
		// so the name and runtime properties are not resolved here and lifecycleCB stays null.
		init(null, false);
	}	
	
	/**
	 * Constructor
	 * @param ctx the app context.  Cannot be NULL
	 * @param registerUIAspectCB true to register the lifecycle callbacks, false otherwise
	 */
	public LcContext(Context ctx, boolean registerUIAspectCB)
	{
		init(ctx, registerUIAspectCB);
		// The last constructed instance replaces any earlier one, so getInstance() returns it from
		// then on.
		theInstance = this;
	}
	
	private void init(Context ctx, boolean registerUIAspectCB)
	{
		// Every construction restarts the session counter at 0 and drops all tracked actions, so
		// keys built by getId before this point no longer match.
		sessionIdentifier = new AtomicLong(0);
		
		// Clearing the cached properties makes the next getRuntimeProperties call reload the asset
		// file with the new context.
		autoInstrRuntimeProps = null;
		
		actionMap = new HashMap<String, LcAction>();
		actionVector = new Vector<LcAction>();
		
		AdkSettings.getInstance().setContext(ctx);	
		
		// The label comes from cpwrUEM_startup.sApplId; getAppName treats a null or empty label as
		// the "app_name" string resource.
		String appLabel = fetchApplLabel(ctx);
		getAppName(ctx, appLabel);
		
		Properties prop = getRuntimeProperties(ctx);

		AutoUemAction.setAutoInstrProperties(prop);
		
		initUrlFiltering(prop);	
		
		// hook up the activity callback
		if (registerUIAspectCB)
		{
			// A non-null lifecycleCB is what isLifecycleInEffect reports, so it is set only when
			// callbacks are requested.
			lifecycleCB = new LcCallbacks();
			Session.startNewSessionIfNeeded();
			
			LcUtility.getInstance().registerAppStateListener(new AppStateTracker());
			LcUtility.getInstance().registerAppStateListener(new AppFgBgStateListener());
		}
		else
		{
			Utility.zlogW(LOGTAG, "Lifecycle data collection is NOT in effect");
		}
	}
	
	private String fetchApplLabel(Context ctx)
	{
		String label = null;
		Properties prop = getRuntimeProperties(ctx);		
		
		if (prop != null)
		{
			label = prop.getProperty("cpwrUEM_startup.sApplId");
		}
		
		return label;
	}
	
	private void initUrlFiltering(Properties prop)
	{
		WebReqUrlFilterManager.start(prop);	
	}
	

	/**
	 * Returns a COPY of runtime properties
	 * @param ctx context
	 * @return properties, null otherwise
	 */
	public static Properties getRuntimeProperties(Context ctx)
	{
		// A null result from loading is not cached, so every later call with a context tries the
		// asset file again.
		if (autoInstrRuntimeProps == null)
		{
			autoInstrRuntimeProps = LcUtility.loadRuntimeProp(ctx);
		}
		
		Properties prop = null;
		
		if (autoInstrRuntimeProps != null)
		{
			// The copy takes the loaded set as its defaults rather than as its own entries:
			// getProperty finds the values, but the Properties methods that ignore defaults see it
			// as empty, and changes to it never reach the cached set.
			prop = new Properties(autoInstrRuntimeProps);
		}
		
		return prop;
	}
	

	/**
	 * Returns or derive a application name. It searches from the following in the given order:<br/>
	 * -	the given label, or the string resource it names<br/>
	 * -	the application id<br/>
	 * -	application <b>name</b> in the manifest file<br/>
	 * @param ctx context
	 * @param applField	the application field/name (from runtime property file or constructor)
	 * @return application name
	 */
	public String getAppName(Context ctx, String applField)
	{
		String tmpName = null;
		
		// Once a name has been cached, later calls return it and ignore both arguments; without a
		// context, nothing is resolved.
		if ((applName == null) && (ctx != null))
		{
			// fall back to the default string resource name
			if (applField == null || applField.length() < 1)
			{				
				applField = "app_name";
			}
		
			try
			{
				// Only "@string..." labels and the "app_name" default are looked up as string
				// resources; any other label is used as the name itself.
				if ((applField.startsWith("@string")) || ("app_name".equals(applField)))
				{
					// An unknown name gives identifier 0, and getText then throws, so the
					// fallbacks in the catch block take over.
					tmpName = ctx.getResources().getText(ctx.getResources().getIdentifier(applField, "string", ctx.getPackageName())).toString();
				}
				else
				{
					tmpName = applField;
				}
			}
			catch (Exception e)
			{				
				Utility.zlogW(LOGTAG, "Failed to determine application name");
				
				if (applId != null)
				{
					tmpName = applId;					
				}
				else
				{
					// the name is in the manifest file
					tmpName =  ctx.getApplicationInfo().name;
				}				
			}
			
			
			// A null result gets a placeholder that is not cached, so a later call with a context
			// can still resolve the real name.
			if (tmpName == null)
			{						
				// placeholder is returned but not cached
				tmpName = "Application name not yet resolved";			
			}
			else
			{
				applName = tmpName;
			}
		}
		else
		{
			tmpName = applName;
		}
		
		return tmpName;
	}
	
	/**
	 * Returns the application name
	 * @return application name
	 */
	public String getAppName()
	{		
		// With no context this can only return the cached name, or null if none has been resolved
		// yet.
		return getAppName(null, null);
	}
	
	/**
	 * Set the application id
	 * @param id app id
	 */
	public void setAppId(String id)
	{
		applId = id;
	}
	
	/**
	 * Retrieve the application Id
	 * @return the application id
	 */
	public String getAppId()
	{
		return applId;	
	}
	
	/**
	 * returns the singleton instance of this class
	 * @return instance
	 */
	public static LcContext getInstance()
	{	
		if (theInstance == null)
		{
			theInstance = new LcContext();
		}
		return theInstance;
	}
	
	/**
	 * returns true if the lifecycle collection is in effect
	 * @return true when lifecycle is in capture mode
	 */
	public boolean isLifecycleInEffect()
	{
		return (lifecycleCB != null);
	}
		
	/**
	 * Set capture mode to allow data collection.
	 * @param active true to enable data capture, false to stop data capture
	 */	
	public void setCaptureMode(boolean active)
	{
		captureMode.set(active);
	}
	
	/**
	 * Return the current capture mode
	 * @return true if capture mode is in effect, false otherwise
	 */
	public boolean getCaptureMode()
	{
		return this.captureMode.get();
	}
	
	/**
	 * Gets the activity callbacks.<br/>Note: if LC context was created via a constructor with specified app context, it is possible for this call to return NULL 
	 * @return the lifecycle callback object
	 */
	public LcCallbacks getActivityLcCallbacks()
	{
		return lifecycleCB;		
	}

	/**
	 * Begin capturing data with reset.  Any data captured in pre-LC period will be refreshed. Synchronized method.
	 */
	public synchronized void resetLifecycleData() 
	{
		// end the tracked LC actions, their keys will not match after the session identifier changes
		for (LcAction action : new Vector<LcAction>(actionVector))
		{
			action.leaveAction();
		}
		actionMap.clear();
		actionVector.clear();
		
		forceCloseActiveActions("resetLifecycle");
		
		// reset the event numbers
		Utility.resetEventSeqNum();
		// reset the session identifier
		sessionIdentifier.incrementAndGet();
	}
	
	/**
	 * Returns the current/most recent user action.  If none one exists, returns null.
	 * @return a user action
	 */
	public UemAction getCurrentAction() 
	{
		UemAction curAction = null;
		
		try
		{
			// lastElement throws on an empty vector; the empty catch turns that into a null
			// result.
			curAction = actionVector.lastElement();
		}
		catch (Exception ex) 
		{ }
		
		return curAction;
	}
	
	// Special case for app start.  AppStart only exists while the base activity is being create.  It is
	// replaced by oncreate once oncreate is called
	void enterAppStartAction()
	{
		if (this.getCaptureMode())
		{
			String label = getAppName();
			
			// always close a parent action 	
			AutoUemAction autoAction = getAutoUserAction(LOADING + label, 0);
			// Cancelling the timer keeps the auto action open while AppStart runs; leaveLcAction
			// starts it again when the child action ends.
			if (autoAction != null)
			{
				autoAction.cancelTimer();
			}
			
			LcAction action = LcAction.enterAction("AppStart " + label, autoAction);
			action.setLcEventType(5);
			action.setApplicationName(label);			
			// AppStart is stored under a fixed key rather than an activity id, so only one can be
			// tracked, and a second entry replaces the first in the map.
			actionMap.put(APPSTART_ACTION, action);	
			actionVector.add(action);
		}
	}
	
	/**
	 * Updates the start time of the AppStart action and discards the auto user action when the time was updated
	 */
	void updateAppStartAction()
	{
		if (this.getCaptureMode())
		{
			LcAction appstart = actionMap.get(APPSTART_ACTION);
		
			if (appstart != null)
			{
				// only when the delta threshhold exceeds, remove the autoUserAction EXPECTING base OnCreate get called
				boolean timeUpdated = appstart.updateStartTime();		

				if (timeUpdated)
				{
					// remove/discard the timer before it's called.
					AutoUemAction autoAction = AutoUemAction.getAutoUemAction();
					
					 if (autoAction != null)
					 {
						 autoAction.discardAction();
					 }
				}
			}
		}
	}
	
	/**
	 * Leave AppStart and remove it from the map
	 */
	void leaveAppStartAction()
	{		
		// remove returns null when there is no AppStart entry, and leaveLcAction then does
		// nothing.
		leaveLcAction(actionMap.remove(APPSTART_ACTION));	
	}
	
	/**
	 * Given a activity, attempts to get the corresponding user action and start it if none exists
	 * @param activity activity to process
	 * @param state the state of the activity
	 */
	void enterAction(Activity activity, LcState state)
	{
		if (activity != null && this.getCaptureMode())
		{
			String key = getId(activity);
			LcAction action = actionMap.get(key);

			if (action == null)
			{				
				// always close a parent action 
				AutoUemAction autoAction = getAutoUserAction(LOADING + activity.getClass().getSimpleName(), -1);
				if (autoAction != null)
				{
					autoAction.cancelTimer();
				}
				action = LcAction.enterAction(getActionName(activity, state), autoAction);
					
				action.setActivityName(activity.getClass().getSimpleName());
				
				switch (state)
				{
				case onActivityCreate:				
					action.setLcEventType(6);
					break;
					
				case onActivityStart:
				case onActivityResume:
				case onActivityRestart:
					// Start, resume and restart all share event type 26; the default case leaves
					// the event type unset.
					action.setLcEventType(26);
					break;
					
				default:
					break;
				}
				
				actionMap.put(key, action);
				actionVector.add(action);
			}
		}
		
	}
	
	/**
	 * Given a activity, attempts to get the corresponding user action and end it
	 * @param activity activity to process
	 * @param state the state of the activity
	 */
	void leaveAction(Activity activity, LcState state)
	{	
		if (activity != null)
		{
			String key = getId(activity);		
			LcAction action = actionMap.remove(key);
		
			leaveLcAction(action);
		}
	}	
	
	private void leaveLcAction(LcAction action)
	{
		if (action != null)
		{			
			action.leaveAction();	
			// if an auto action is the parent, start its timer
			startAutoUserActionTimer(action);
			actionVector.remove(action);
		}
	}
	
	/**
	 * Given a activity, attempts to get the corresponding user action and record an event
	 * @param activity activity to process
	 * @param state the state of the activity
	 */
	void addEvent(Activity activity, LcState state)
	{
		if (activity != null && this.getCaptureMode())
		{
			String key = getId(activity);
			
			LcAction action = actionMap.get(key);
			
			if (action == null)
			{
				// When the activity has no action of its own, the event goes to the most recent
				// action, which can belong to another activity.
				action = (LcAction) getCurrentAction();
			}
			
			if (action != null)
			{
				action.addChildEvent(state.toString());
			}
		}
	}
	
	String getId(Activity activity)
	{
		// The key joins the class name, the identity hash and the session counter, for example
		// "MainActivity" + 12345 + 0 = "MainActivity123450", so after a reset the same activity
		// gets a new key.
		return activity.getClass().getSimpleName() + activity.hashCode() + sessionIdentifier.get();
	}
	
	private String getActionName(Activity activity, LcState state)
	{
		String appName = activity.getClass().getSimpleName();
						
		if (state == LcState.onActivityCreate)
		{
			appName = "Display " + appName;				
		}
		else if (state == LcState.onActivityStart || state == LcState.onActivityResume)
		{
			appName = "Redisplay " + appName;
		}
		
		return appName;
	}
	
	private AutoUemAction getAutoUserAction(String appName, long startTime)
	{
		AutoUemAction action = AutoUemAction.getAutoUemAction();
		
		if (action == null)
		{
			action = AutoUemAction.createAutoUemAction(appName, startTime);
		}
		
		return action;
	}
	
	/**
	 * Starts the auto user action timer
	 * @param action the child action such as timer or activity.  must not be null
	 */
	private void startAutoUserActionTimer(LcAction action)
	{
		if (action != null)
		{
			UemAction parentAction = action.getParentAction();		
		
			// if parent action that started the auto user action, start it
			if (parentAction != null && parentAction.isInternalAutoAction())
			{
				((AutoUemAction)parentAction).startTimer();
			}		
		}
	}
	
	public void forceCloseActiveActions(String reason)
	{
		if (Global.DEBUG)
		{
			Utility.zlogD(LOGTAG, String.format("%s ... force closed actions due to %s", Thread.currentThread().getName(), reason));
		}
		// This does not touch actionMap or actionVector, so LC actions stay tracked until they are
		// left.
		ActionThreadLocal.closeAll();
		AutoUemAction.closeAll();		
	}
	
	public boolean isForceClosingActions()
	{
		return isForceClosing.get();
	}
	
	private static class AppStateTracker implements AppStateListener
	{
		@Override
		public void onAppGoesFg() 
		{
			
			if (Global.DEBUG)
			{
				Utility.zlogD(LOGTAG, applName + " returns to fg");
			}
			LcContext.getInstance().isForceClosing.set(false);
		}

		@Override
		public void onAppGoesBg() 
		{
			if (Global.DEBUG)
			{
				Utility.zlogD(LOGTAG, applName + " goes into bg");
			}
			// The flag is set before closing, so code running during the force close sees
			// isForceClosingActions() as true.
			LcContext.getInstance().isForceClosing.set(true);
			LcContext.getInstance().forceCloseActiveActions("GoingBg");			
		}		
	}
}
