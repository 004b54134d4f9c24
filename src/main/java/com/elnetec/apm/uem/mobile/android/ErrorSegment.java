package com.elnetec.apm.uem.mobile.android;

/**
 * A reported error: its name, with its error code or text as the value.
 */
public class ErrorSegment extends CustomSegment {

	public ErrorSegment(String name, String value, long parentTagId) {
		super(name, 10, parentTagId);
		setLcEventType(11);
		setValue(value);
	}
}
