/*
 * Holds one security question by id with its text in two forms, questionEN and questionID, all
 * strings with plain accessors.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class SecurityQuestionModel {
	private String id;
	private String questionEN;
	private String questionID;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQuestionEN() {
		return questionEN;
	}

	public void setQuestionEN(String questionEN) {
		this.questionEN = questionEN;
	}

	public String getQuestionID() {
		return questionID;
	}

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	/**
	 * Returns only questionEN, so anything that shows an instance through toString shows that text
	 * and never questionID; it returns null if questionEN was never set.
	 */
	@Override
	public String toString() {
		return questionEN;
	}
}
