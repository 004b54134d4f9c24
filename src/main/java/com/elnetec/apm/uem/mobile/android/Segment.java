package com.elnetec.apm.uem.mobile.android;

/**
 * A piece of beacon data. Each segment writes itself as one brace-wrapped record of key:value pairs
 * joined by '|', e.g. {o:a|a:login|b:120}, in the dt or the Ruxit format.
 */
public abstract class Segment {

	protected abstract StringBuilder buildDtMessage();

	protected abstract StringBuilder buildRuxitMessage();

	/**
	 * @return the segment's record in the format the collector asks for
	 */
	public String createEventData(boolean isRuxit) {
		return (isRuxit ? buildRuxitMessage() : buildDtMessage()).toString();
	}

	/**
	 * Makes a value safe inside a record: the record's own delimiters become '_', null becomes "".
	 */
	protected String filter(String value) {
		if (value == null) {
			return "";
		}
		return value.replace('|', '_').replace('{', '_').replace('}', '_');
	}
}
