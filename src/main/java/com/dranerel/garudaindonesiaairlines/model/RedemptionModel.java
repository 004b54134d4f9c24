/*
 * Plain holder for one redeemed certificate: its id, the award's short name and type, and the
 * start of its validity, all strings.
 */
package com.dranerel.garudaindonesiaairlines.model;

/**
 * One redeemed award certificate.
 */
public class RedemptionModel {
	private String certificateId;
	private String awardShortName;
	private String awardType;
	/**
	 * Only the start of validity is kept here, as an unparsed string exactly as set.
	 */
	private String validFrom;

	public String getCertificateId() {
		return certificateId;
	}
	public void setCertificateId(String certificateId) {
		this.certificateId = certificateId;
	}
	public String getAwardShortName() {
		return awardShortName;
	}
	public void setAwardShortName(String awardShortName) {
		this.awardShortName = awardShortName;
	}
	public String getAwardType() {
		return awardType;
	}
	public void setAwardType(String awardType) {
		this.awardType = awardType;
	}
	public String getValidFrom() {
		return validFrom;
	}
	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}
}
