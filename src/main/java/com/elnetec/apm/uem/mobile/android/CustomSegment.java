package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An event of the monitored app: a named event, a reported value, an error, a request tag, or (as
 * UemAction) an action. Times are ms of the current session's running time. A plain event is
 * finished when it is made; an action when it is left.
 */
public class CustomSegment extends Segment {

	/**
	 * State of the early first send: 0 nothing saved yet, 1 an event was saved and the timer should
	 * send at its next tick, 2 that early send was done.
	 */
	public static final AtomicInteger firstSendOccurred = new AtomicInteger(0);

	private static final AtomicLong lastTagId = new AtomicLong(0);

	private final String mName;
	private final int mType;
	private final long mTagId;
	private long mParentTagId;
	private long mEventStartTime;
	protected long mEventEndTime = -1L;
	protected int eventSeqNum;
	protected int lcEventType = 0;
	protected Session session;
	private String mValue = null;
	private String mExtraData = null;
	private volatile boolean mFinalized = true;

	public CustomSegment(String name, int type, long parentTagId) {
		this.mName = name;
		this.mType = type;
		this.mParentTagId = parentTagId;
		this.mTagId = lastTagId.incrementAndGet();
		this.session = Session.currentSession();
		this.eventSeqNum = Utility.getEventSeqNum();
		this.mEventStartTime = session.getRunningTime();
		this.mEventEndTime = mEventStartTime;
	}

	public CustomSegment(String name, int type, long parentTagId, int seqNumber, long startTime, long endTime) {
		this(name, type, parentTagId);
		this.eventSeqNum = seqNumber;
		this.mEventStartTime = startTime;
		this.mEventEndTime = endTime;
	}

	/** An event with just a name. */
	static CustomSegment createNamedEvent(String name, long parentTagId) {
		return new CustomSegment(name, 4, parentTagId);
	}

	/** A reported value. */
	static CustomSegment createCustomValue(String name, int type, String value, long parentTagId) {
		CustomSegment seg = new CustomSegment(name, type, parentTagId);
		seg.setValue(value);
		return seg;
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public long getTagId() {
		return mTagId;
	}

	public long getParentTagId() {
		return mParentTagId;
	}

	void setParentTagId(long parentTagId) {
		mParentTagId = parentTagId;
	}

	public long getStartTime() {
		return mEventStartTime;
	}

	void setStartTime(long startTime) {
		mEventStartTime = startTime;
	}

	public long getEndTime() {
		return mEventEndTime;
	}

	public int getLcSeqNum() {
		return eventSeqNum;
	}

	public int getLcEventType() {
		return lcEventType;
	}

	public void setLcEventType(int lcEventType) {
		this.lcEventType = lcEventType;
	}

	void setValue(String value) {
		mValue = value;
	}

	String getExtraData() {
		return mExtraData;
	}

	void setExtraData(String extraData) {
		mExtraData = extraData;
	}

	public boolean isFinalized() {
		return mFinalized;
	}

	protected void setFinalized(boolean finalized) {
		mFinalized = finalized;
	}

	/** Ends the segment now. */
	void updateEndTime() {
		updateEndTime(session.getRunningTime());
	}

	/** Ends the segment at the given time. */
	void updateEndTime(long endTime) {
		mEventEndTime = endTime;
		mFinalized = true;
	}

	@Override
	protected StringBuilder buildDtMessage() {
		StringBuilder sb = new StringBuilder("{o:a");
		sb.append("|vv:2");
		sb.append("|a:" + filter(mName));
		sb.append("|b:" + mEventStartTime);
		sb.append("|c:" + mEventEndTime);
		sb.append("|e:" + mType);
		sb.append("|r:" + lcEventType);
		if (mValue != null) {
			sb.append("|q5:" + filter(mValue));
		}
		sb.append("|s1:" + eventSeqNum);
		sb.append("|y:" + mTagId);
		sb.append("|z:" + mParentTagId);
		sb.append("}");
		return sb;
	}

	@Override
	protected StringBuilder buildRuxitMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("");
		return sb;
	}
}
