package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Lifecycle Event class. This class manages information required for a
 * Lifecycle Activity event.
 */

public final class LcAction extends UemAction {
    private static final String LOGTAG = Global.LOG_PREFIX + LcAction.class.getSimpleName();

    // Default unknown
    protected String activityName = "unknown";
    protected String applicationName = "unknown";

    private long    onCreateTime = -1L;
    private long    onStartTime  = -1L;
    private long    onResumeTime = -1L;

    private int     onCreateSequenceNumber      = -1;
    private int     onStartSequenceNumber       = -1;
    private int     onResumeSequenceNumber      = -1;
    private int     onPostResumeSequenceNumber  = -1;

    /**
     * Protected Constructor for LcAction class. Does not auto-enter action.
     *
     * @param name The name of the action.
     * @param parent_tag_id When set to non-zero, that means there is a parent UemAction.
     *        When 0 is specified, that means there is no parent UemAction.
     */
    protected LcAction(String name, long parent_tag_id) {
        super(name, parent_tag_id);
    }

    /**
     * enterAction is the starting method for an LcAction instance without a parent.
     *
     * @return An instance of LcAction object.
     */
    public static LcAction enterAction(String eventName) {
        return LcAction.enterAction(eventName, null);
    }

    /**
     * enterAction is the starting method for a UemAction instance.<br>
     * <br>
     * @param parent Parent UemAction. (optional)
     *
     * @return An instance of UemAction object.
     */
    public static LcAction enterAction(String name, UemAction parent) {

        // Zero means no parent, so a parent that is null or already finalized leaves the new
        // action a top-level action.
        long parent_tag_id = 0L;
        if (parent != null && !parent.isFinalized()) {
            parent_tag_id = parent.getTagId();
        }

        LcAction action_event = new LcAction(name, parent_tag_id);
        // Links both ways only when a live parent was found, so the parent holds this action as a
        // child and this action knows its parent.
        if(parent_tag_id != 0) {
            action_event.parentAction = parent;
            parent.addChildEvent(action_event);
        }

        // The action is registered with the thread-local tracking before the enter event is
        // queued, with 1 as the event code passed to Core.addEvent.
        ActionThreadLocal.addAction(action_event);
        Core.addEvent(name, 1, null, parent_tag_id, action_event);

        return action_event;
    }

    /**
     * This creates a child custom event.
     *
     * @return 2 once the event is added.
     *
     */
    public int addChildEvent(String actionName) {
    	// The child is a CustomSegment with code 120, parented by this action's tag id, so it is
    	// collected with this action's other children.
    	CustomSegment cse = new CustomSegment(actionName, 120, this.getTagId());
        addChildEvent(cse);
        return 2;
    }

    /**
     * Builds a connectionless message.
     *
     * @return connectionless message string.
     *
     */
    @Override
    protected StringBuilder buildDtMessage() {

    	// The message is one brace-wrapped record of key:value pairs joined by '|'. The key
    	// letters are the wire format, so renaming or reordering them changes what is sent.
    	StringBuilder stringbuilder = new StringBuilder("{o:a");
        stringbuilder.append("|vv:2");
        stringbuilder.append("|a:" + getName());

        /*
         * Composing the messages differently based on the Event Type
         */
        switch(getLcEventType()) {
        // For event type 5, b is fixed at 0 and c is the time since this action started. For
        // example, a running time of 12000 and a start time of 2000 give c:10000.
        case 5:
        	// Session_Start
            stringbuilder.append("|b:" + 0);
            stringbuilder.append("|q3:" + getApplicationName());
            stringbuilder.append("|s1:" + getLcSeqNum());
            // c should be equal to the session duration
            stringbuilder.append("|c:" + (session.getRunningTime() - this.getStartTime()));
            break;
        // Types 6 and 26 send the lifecycle timings set by processFormEvents. Type 26 leaves out
        // the onCreate values. Any value never filled in is sent as -1.
        case 6:
            stringbuilder.append("|b:" + getStartTime());
            stringbuilder.append("|q3:" + getActivityName());
            stringbuilder.append("|t1:" + getOnCreateTime());
            stringbuilder.append("|t2:" + getOnStartTime());
            stringbuilder.append("|s1:" + getOnCreateSequenceNumber());
            stringbuilder.append("|s2:" + getOnStartSequenceNumber());
            stringbuilder.append("|s3:" + getOnPostResumeSequenceNumber());
            stringbuilder.append("|c:" + session.getRunningTime());
            break;
        case 26:
            stringbuilder.append("|b:" + getStartTime());
            stringbuilder.append("|q3:" + getActivityName());
            stringbuilder.append("|t1:" + getOnStartTime());
            stringbuilder.append("|s1:" + getOnStartSequenceNumber());
            stringbuilder.append("|s2:" + getOnPostResumeSequenceNumber());
            stringbuilder.append("|c:" + session.getRunningTime());
            break;
        default:
        	break;
        }
        stringbuilder.append("|e:"  + getType());
        stringbuilder.append("|r:"  + getLcEventType());

        // Premium mode identifies the event by its tag, parent tag and current thread id. The
        // other mode sends the event sequence number and the wall-clock time instead.
        if (Core.isPremium()) {
            stringbuilder.append("|y:" + this.getTagId());
            stringbuilder.append("|z:" + getParentTagId());
            stringbuilder.append("|o:" + String.valueOf(Thread.currentThread().getId()));
        }
        else {
            stringbuilder.append("|d:" + eventSeqNum);
            stringbuilder.append("|t:" + System.currentTimeMillis());
        }

		stringbuilder.append("}");
        return stringbuilder;
    }

    /**
     * Builds the Ruxit message.
     *
     * @return ruxit message string.
     *
     */
    @Override
    protected StringBuilder buildRuxitMessage() {
        StringBuilder sb = new StringBuilder();

        // The Ruxit format carries no content for this action, so an empty builder is returned.
        sb.append("");

        return sb;
    }

    @Override
    protected Vector<CustomSegment> getChildEventVector() {
    	return super.getChildEventVector();
    }

    /**
     * leaveAction is the method indicate that the UemAction that was entered by the
     * user has been left by the user as well. This is a terminating method for a UemAction instance.<br>
     * <br>
     *
     * @return -6 when the action was already finalized, otherwise the result of
     *         the base class leaveAction.<br>
     */
    @Override
    public int leaveAction() {
    	// This would exit immediately if the action is finalized already
        if (isFinalized()) {
            // -6 is the same code that getPreconditions returns for an action that is already
            // finalized.
            return -6;
        }
        else {
        	// First pass to analyze any Form events
        	// Going to call leave Action at the end
        	processFormEvents();
            // processFormEvents must run before the base leaveAction, because the timing fields it
            // fills are read when the message is built.
            return super.leaveAction();
        }
    }

    /**
     * This transforms Form Events embedded events to resolve performance penalties imposed by these
     * lifecycle & event dispatch events
     */
    protected void processFormEvents() {
        // Iterates over a copy, so changes to the child vector during the scan do not affect this
        // loop.
        Vector<CustomSegment> childVectors = new Vector<CustomSegment>( this.getChildEventVector());
    	ArrayList<LcDataConstants.LcState> targetLifecycleEvents = new ArrayList<LcDataConstants.LcState>();
    	HashMap<LcDataConstants.LcState, CustomSegment> mappedEvents = new HashMap<LcDataConstants.LcState, CustomSegment>();

    	// Lifecyle States of interest
    	targetLifecycleEvents.add(LcDataConstants.LcState.onActivityCreate);
    	targetLifecycleEvents.add(LcDataConstants.LcState.onActivityStart);
    	targetLifecycleEvents.add(LcDataConstants.LcState.onActivityResume);
    	targetLifecycleEvents.add(LcDataConstants.LcState.onActivityPostResume);

        // Iterate over all children events. Looking for lifecycle state events
        if(Global.DEBUG) Utility.zlogD(LOGTAG, "Children of action " + this.getName());

    	for(CustomSegment cs : childVectors){
            if(Global.DEBUG) Utility.zlogD(LOGTAG,"\t" + cs.getName());
    		// if the child is one of the ones under analysis
            LcDataConstants.LcState eventName = null;
            // Child names that are not LcState constants make valueOf throw, and those children
            // are skipped.
            try{
            	eventName = LcDataConstants.LcState.valueOf(cs.getName());
            }
            catch(IllegalArgumentException iex){
            	// not a lifecycle state name
            }
    		if(eventName != null && targetLifecycleEvents.contains(eventName)){
    			// place the event into the map
                if(Global.DEBUG) Utility.zlogD(LOGTAG, String.format("\t\tMap event %s", cs.getName()));
    			// If several children have the same lifecycle state, the last one in child order
    			// wins.
    			mappedEvents.put(eventName, cs);
    		}
    	}

    	// The map is a HashMap, so the processing order is unspecified. Each state writes only its
    	// own fields, so the order does not change the result.
    	Iterator<Map.Entry<LcDataConstants.LcState, CustomSegment>> it = mappedEvents.entrySet().iterator();
    	while (it.hasNext()) {
    	     Map.Entry<LcDataConstants.LcState, CustomSegment> pairs = it.next();
    	     // For all mapped events
             // Extract start time
    	     // and sequence number
    	     long time = pairs.getValue().getStartTime();
    	     int seqNo = pairs.getValue().getLcSeqNum();
             // Based on the event type -- collect time and & sequence number
             switch(pairs.getKey()){
             case onActivityCreate:
            	 this.setOnCreateTime(time);
            	 this.setOnCreateSequenceNumber(seqNo);
            	 break;
             case  onActivityStart:
            	 this.setOnStartTime(time);
            	 this.setOnStartSequenceNumber(seqNo);
            	 break;
             case  onActivityResume:
            	 this.setOnResumeTime(time);
            	 this.setOnResumeSequenceNumber(seqNo);
            	 break;
             case onActivityPostResume:
            	 this.setOnPostResumeSequenceNumber(seqNo);
            	 break;
             default:
            	 break;
             }
    	}

    	// With no onStart child but an onResume child, the resume time and sequence number stand
    	// in for the start values.
    	if(this.getOnStartTime() == -1 && this.getOnResumeTime() != -1){
    		this.setOnStartTime(this.getOnResumeTime());
    		this.setOnStartSequenceNumber(this.getOnResumeSequenceNumber());
    	}

    	// Any timing that is still unset (-1) falls back to the current session running time, so
    	// the message never carries -1 once this method has run.
    	if(this.getOnCreateTime() <= -1){
    		this.setOnCreateTime(session.getRunningTime());
    	}

    	// These tests use <= 1, so a sequence number of 0 or 1 is also replaced with a fresh
    	// number from Utility.getEventSeqNum, not just the unset -1.
    	if(this.getOnCreateSequenceNumber() <= 1){
    		this.setOnCreateSequenceNumber(Utility.getEventSeqNum());
    	}

    	if(this.getOnStartTime() <= -1){
    		this.setOnStartTime(session.getRunningTime());
    	}

    	if(this.getOnStartSequenceNumber() <= 1){
    		this.setOnStartSequenceNumber(Utility.getEventSeqNum());
    	}

    	if(this.getOnResumeTime() <= -1){
    		this.setOnResumeTime(session.getRunningTime());
    	}

    	if(this.getOnResumeSequenceNumber() <= 1){
    		this.setOnResumeSequenceNumber(Utility.getEventSeqNum());
    	}
    	if(this.getOnPostResumeSequenceNumber() <= 1){
    		this.setOnPostResumeSequenceNumber(Utility.getEventSeqNum());
    	}
    }


    /**
     * This method performs standard preconditions for all UemAction functionality.<br>
     *
     * @return -6 when finalized, 2 to queue the event, -1 to exit immediately
     *
     */
    @Override
    protected int getPreconditions() {
        // The checks run in order: finalized gives -6, then lifecycle collection enabled gives 2
        // to queue the event, otherwise -1.
        if (isFinalized()) {
            return -6;
        }

        if (Core.shouldCollectLcData()) {
            return 2;
        }

        return -1;
    }

    /**
     * @return onCreateTime
     *
     */
    private long getOnCreateTime() {
        return onCreateTime;
    }

    /**
     * @see #getOnCreateTime
     *
     * @param onCreateTime
     */
    protected void setOnCreateTime(long onCreateTime) {
        this.onCreateTime = onCreateTime;
    }

    /**
     * @return onStartTime
     *
     */
    private long getOnStartTime() {
        return onStartTime;
    }

    /**
     * @see #getOnStartTime
     *
     * @param onStartTime
     */
    private void setOnStartTime(long onStartTime) {
        this.onStartTime = onStartTime;
    }

    /**
     * @return onCreateSequenceNumber
     *
     */
    private int getOnCreateSequenceNumber() {
        return onCreateSequenceNumber;
    }

    /**
     * @see #getOnCreateSequenceNumber
     *
     * @param onCreateSequenceNumber
     */
    protected void setOnCreateSequenceNumber(int onCreateSequenceNumber) {
        this.onCreateSequenceNumber = onCreateSequenceNumber;
    }

    /**
     * @return onStartSequenceNumber
     *
     */
    private int getOnStartSequenceNumber() {
        return onStartSequenceNumber;
    }

    /**
     * @see #getOnStartSequenceNumber
     *
     * @param onStartSequenceNumber
     */
    private void setOnStartSequenceNumber(int onStartSequenceNumber) {
        this.onStartSequenceNumber = onStartSequenceNumber;
    }

    /**
     * @return onPostResumeSequenceNumber
     *
     */
    private int getOnPostResumeSequenceNumber() {
        return onPostResumeSequenceNumber;
    }

    /**
     * @see #getOnPostResumeSequenceNumber
     *
     * @param onPostResumeSequenceNumber
     */
    private void setOnPostResumeSequenceNumber(int onPostResumeSequenceNumber) {
        this.onPostResumeSequenceNumber = onPostResumeSequenceNumber;
    }

    /**
     * @see #getActivityName
     *
     * @param activityName
     */
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * @return activityName
     *
     */
    private String getActivityName() {
        return activityName;
    }

    /**
     * @see #getApplicationName
     *
     * @param applicationName
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * @return applicationName
     *
     */
    private String getApplicationName() {
        return applicationName;
    }

    /**
     * @return onResumeTime
     *
     */
    private long getOnResumeTime() {
        return onResumeTime;
    }

    /**
     * @see #getOnResumeTime
     *
     * @param onResumeTime
     */
    protected void setOnResumeTime(long onResumeTime) {
        this.onResumeTime = onResumeTime;
    }

    /**
     * @return onResumeSequenceNumber
     *
     */
    private int getOnResumeSequenceNumber() {
        return onResumeSequenceNumber;
    }

    /**
     * @see #getOnResumeSequenceNumber
     *
     * @param onResumeSequenceNumber
     */
    protected void setOnResumeSequenceNumber(int onResumeSequenceNumber) {
        this.onResumeSequenceNumber = onResumeSequenceNumber;
    }

    /**
     * When the start time needs to be updated this method is to be used.
     */
    public boolean updateStartTime() {
    	boolean timeUpdated = false;

        // Consider the segment's old duration
        if ((session.getRunningTime() - getStartTime()) > 5000L) {
        	// Set the new start time and reset segment's parentID so it does not get delayed
        	setStartTime(session.getRunningTime());
        	setParentTagId(0);

        	timeUpdated = true;
        }

        return timeUpdated;
    }
}
