/*
 * Adds two MSP permission fields to the role form as plain properties with no logic.
 */
package com.adventnet.servicedesk.setup.form;

/** The role page with the MSP permissions: account control and billing contract control. */
public class MSPRoleDefForm extends RoleDefForm {

	/**
	 * An array, so it can hold several values; its getter returns the stored array itself, so a
	 * caller's changes to it show in the form.
	 */
	private String[] accountControl;
	private String billingContractControl;

	public String[] getAccountControl() {
		return accountControl;
	}

	public void setAccountControl(String[] accountControl) {
		this.accountControl = accountControl;
	}

	public String getBillingContractControl() {
		return billingContractControl;
	}

	public void setBillingContractControl(String billingContractControl) {
		this.billingContractControl = billingContractControl;
	}

}
