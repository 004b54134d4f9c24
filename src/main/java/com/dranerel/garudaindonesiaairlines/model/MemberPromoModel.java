/*
 * Plain holder for one member promotion: its header id, name, description and a start and end
 * date, all kept as strings.
 */
package com.dranerel.garudaindonesiaairlines.model;

/**
 * A promotion offered to members, with its period.
 */
public class MemberPromoModel {
	private String promotionHeaderId;
	private String name;
	private String desc;
	/**
	 * Start and end are unparsed strings, and nothing checks that start comes before end; callers
	 * that need a date test must parse them.
	 */
	private String dateStart;
	private String dateEnd;

	public String getPromotionHeaderId() {
		return promotionHeaderId;
	}
	public void setPromotionHeaderId(String promotionHeaderId) {
		this.promotionHeaderId = promotionHeaderId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getDateStart() {
		return dateStart;
	}
	public void setDateStart(String dateStart) {
		this.dateStart = dateStart;
	}
	public String getDateEnd() {
		return dateEnd;
	}
	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}
}
