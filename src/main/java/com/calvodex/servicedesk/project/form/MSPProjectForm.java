/*
 * Extends the project form with the project's account id, held as a string with plain accessors.
 */
package com.calvodex.servicedesk.project.form;

/** The project page with the project's account. */
public class MSPProjectForm extends ProjectForm {

	private String accountId;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

}
