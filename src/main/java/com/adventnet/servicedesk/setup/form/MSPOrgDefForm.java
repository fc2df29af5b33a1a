/*
 * Holds the values of an account's organisation page as plain get/set properties, with no logic or
 * checks. Every field is null until it is set.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/** The organisation page of an account: the organisation's name and description, its logos, support mail address, sender name and advisory. */
public class MSPOrgDefForm extends ActionForm {

	private String organizationName;
	private String organizationDesc;
	/**
	 * Submit button value, kept as a string.
	 */
	private String updateButton;
	private String logCheck;
	private String headCheck;
	private String supportMailAddress;
	private String senderName;
	private String advisory;
	/**
	 * Typed as Long, unlike the text fields around it.
	 */
	private Long advisoryId;
	/**
	 * A boxed Boolean, so it can be null as well as true or false.
	 */
	private Boolean enabled;

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getOrganizationDesc() {
		return organizationDesc;
	}

	public void setOrganizationDesc(String organizationDesc) {
		this.organizationDesc = organizationDesc;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}

	public String getLogCheck() {
		return logCheck;
	}

	public void setLogCheck(String logCheck) {
		this.logCheck = logCheck;
	}

	public String getHeadCheck() {
		return headCheck;
	}

	public void setHeadCheck(String headCheck) {
		this.headCheck = headCheck;
	}

	public String getSupportMailAddress() {
		return supportMailAddress;
	}

	public void setSupportMailAddress(String supportMailAddress) {
		this.supportMailAddress = supportMailAddress;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getAdvisory() {
		return advisory;
	}

	public void setAdvisory(String advisory) {
		this.advisory = advisory;
	}

	public Long getAdvisoryId() {
		return advisoryId;
	}

	public void setAdvisoryId(Long advisoryId) {
		this.advisoryId = advisoryId;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

}
