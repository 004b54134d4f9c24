/*
 * Builds session-level events with no parent, a purge marker and a session end, and renders them
 * as pipe-delimited "{o:a|...}" messages. The static factories create a segment, set its
 * lcEventType (24 for purge, 9 for end) and, for an end event, its end time. buildDtMessage later
 * reads those fields and picks the visit-end layout when Core reports premium, otherwise the
 * session-end layout.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.data.Session;

/**
 * Session Segment class. This class generates session events
 */

public class SessionSegment extends CustomSegment {

    /**
     * These codes are stored in lcEventType and drive the switch in createEndSessionSegment;
     * END_VISIT_TYPE is written only as the e field of the premium message.
     */
    private static final int    PURGE_EVENT_TYPE 	  = 24;  // purge event
    private static final int	END_SESSION_TYPE      =  9;  // session end
    private static final int	END_VISIT_TYPE	      =  6;  // visit end

    
    /**
     * Constructor
     */
    public SessionSegment(String name) {
        super(name, 4, 0L);
    }

    /**
     * Constructor
     */
    public SessionSegment(String name, boolean endSession) {
        // Uses segment type 5 instead of the type 4 of the one-argument constructor.
        super(name, 5, 0L);
    }

    /**
     * Creates a session purge event
     */
    static SessionSegment createPurgeEvent() {
        SessionSegment purge = new SessionSegment("Purge_" + LcContext.getInstance().getAppId());
        purge.setSessionPurgeEvent();
        return purge;
    }

    /**
     * Creates a end session event
     */
    static SessionSegment createEndSessionEvent() {
    	// With no explicit duration, the end time is the current session's running time at the
    	// moment of the call.
    	return createEndSessionEvent(Session.currentSession().getRunningTime());
    }

    static SessionSegment createEndSessionEvent(long sessionDuration) {
        SessionSegment session = new SessionSegment("Session_" + LcContext.getInstance().getAppId(), true);
        session.setSessionEndEvent();
        // The duration stored here is emitted later as the c field of a session-end message.
        session.updateEndTime(sessionDuration);
        return session;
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

        sb.append("");

        return sb;
    }

    /**
     * Builds a connectionless message.
     *
     * @return connectionless message string.
     *
     */
    @Override
    protected StringBuilder buildDtMessage() {

        // Both branches read lcEventType, so the factory must have set it before the message is
        // built.
        return Core.isPremium()? createEndVisitSegment() : createEndSessionSegment();
    }

    
    private StringBuilder createEndVisitSegment() {

        StringBuilder stringbuilder = new StringBuilder("{o:a");
        stringbuilder.append("|vv:2");
        stringbuilder.append("|e:"     + END_VISIT_TYPE);
        stringbuilder.append("|r:"   + getLcEventType());
        // the sequence number is followed by the digits "100"
        stringbuilder.append("|s1:" + getLcSeqNum() + 100);

        stringbuilder.append("|t1:" + session.getRunningTime());

        stringbuilder.append("|z:"     + getParentTagId());
        stringbuilder.append("}");

        return stringbuilder;
    }

    private StringBuilder createEndSessionSegment() {

        StringBuilder stringbuilder = new StringBuilder("{o:a");
        stringbuilder.append("|a:" + getName());


        // Any lcEventType other than 24 or 9 adds no b, c or s1 fields, and the message goes
        // straight to the common tail.
        switch(getLcEventType()) {

        case PURGE_EVENT_TYPE:                      // used as purge 
            stringbuilder.append("|b:" + getStartTime());
            stringbuilder.append("|s1:" + getLcSeqNum());
            break;

        case END_SESSION_TYPE:
            stringbuilder.append("|b:" + 0);
            stringbuilder.append("|c:" + getEndTime());
            // A session end always reports the fixed sequence value 99999 instead of the segment's
            // own sequence number.
            stringbuilder.append("|s1:" + (99999));
            break;

        }

        stringbuilder.append("|d:0");
        stringbuilder.append("|e:" + getType());
        stringbuilder.append("|r:" + getLcEventType());
        stringbuilder.append("|t:" + System.currentTimeMillis());
        stringbuilder.append("}");

        return stringbuilder;
    }


    private void setSessionPurgeEvent() {
        lcEventType = PURGE_EVENT_TYPE;
    }

    private void setSessionEndEvent() {
        lcEventType = END_SESSION_TYPE;
    }

    
    void setEndTime(Long endTime) {
    	 mEventEndTime = endTime;
    }


}
