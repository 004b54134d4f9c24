/*
 * One inbox message with its customer id, post-box id, sender, subject, body, send date and a read
 * flag, all exposed through plain accessors with no checks.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class MessageModel {
	private String customerId;
	/**
	 * Primitive boolean, so a new message starts unseen (false); its getter is named
	 * isHasBeenSeen.
	 */
	private boolean hasBeenSeen;
	/**
	 * The send date is kept as a string with no parsing or format check, so sorting by it is
	 * lexical unless the caller parses it.
	 */
	private String sendDate;
	private String subject;
	private String userSender;
	private String message;
	private String postBoxId;
	
	public String getCustomerId() {
		return customerId;
	}
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	public boolean isHasBeenSeen() {
		return hasBeenSeen;
	}
	public void setHasBeenSeen(boolean hasBeenSeen) {
		this.hasBeenSeen = hasBeenSeen;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getPostBoxId() {
		return postBoxId;
	}
	public void setPostBoxId(String postBoxId) {
		this.postBoxId = postBoxId;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSendDate() {
		return sendDate;
	}
	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}
	public String getUserSender() {
		return userSender;
	}
	public void setUserSender(String userSender) {
		this.userSender = userSender;
	}
}
