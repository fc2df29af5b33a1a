/*
 * Extends the requester form with account, point-of-contact and account manager fields, with the
 * requester details that MSPCMDBUtil reads when it adds or updates a requester, and with CI data.
 * Most fields are plain properties, and several have a setter but no getter here.
 * getAccManagerPermissions turns the five view flags into a list of role names.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.HashMap;
import java.util.Vector;

/** The requester page with the MSP parts: account, point of contact and account manager with the permissions it gives. */
public class MSPRequesterDefForm extends RequesterDefForm {

	private String updateMyDetails;
	private String updateButton;
	private String updateAndAddNew;
	private String addButton;
	private String addAndAddNew;
	private String addReqButton;
	/**
	 * Primitive booleans, so they read false until set.
	 */
	private boolean isAccountManager;
	private boolean isPOC;
	/**
	 * The five view flags have only setters here and are read by getAccManagerPermissions.
	 */
	private boolean viewWorkLog;
	private boolean viewProblem;
	private boolean viewChanges;
	private boolean viewAssets;
	private boolean viewReports;
	private Long accountID;
	private String accountName;
	/**
	 * Kept as a string; updateCIDetails parses it with Long.valueOf, so it must hold a numeric
	 * user id there.
	 */
	private String userID;
	private String ciId;
	private String ciName;
	private String ciTypeId;
	private HashMap allCIDataHash;
	private String employeeID;
	private String firstName;
	private String middleName;
	private String lastName;
	/**
	 * Stored in AaaUser.FIRST_NAME, and also in SDUser.FIRSTNAME when first and last name are both
	 * null.
	 */
	private String fullName;
	/**
	 * On update, any non-null description overwrites the stored one, even an empty one.
	 */
	private String description;
	private String jobTitle;
	private String reportingTo;
	private String reportingToid;
	private String cost;
	/**
	 * Email and phone fill AaaContactInfo EMAILID and LANDLINE; null leaves the stored values
	 * unchanged.
	 */
	private String email;
	private String phone;
	private String mobile;
	/**
	 * Boxed so that null means not given: on update a null keeps the stored flag, and a new
	 * requester with null gets false.
	 */
	private Boolean isVipUser;
	private String userDomain;
	private String userName;
	private String userPwd;
	private Boolean canApproveSR;
	private String approveLimit;
	/**
	 * Holds a department id as a string, parsed with Long.valueOf when the department row is
	 * written. On update, null keeps the department and an empty string clears it.
	 */
	private String deptName;
	private boolean isFromAPI;

	public String getUpdateMyDetails() {
		return updateMyDetails;
	}

	public void setUpdateMyDetails(String updateMyDetails) {
		this.updateMyDetails = updateMyDetails;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}

	public String getUpdateAndAddNew() {
		return updateAndAddNew;
	}

	public void setUpdateAndAddNew(String updateAndAddNew) {
		this.updateAndAddNew = updateAndAddNew;
	}

	public String getAddButton() {
		return addButton;
	}

	public void setAddButton(String addButton) {
		this.addButton = addButton;
	}

	public String getAddAndAddNew() {
		return addAndAddNew;
	}

	public void setAddAndAddNew(String addAndAddNew) {
		this.addAndAddNew = addAndAddNew;
	}

	public String getAddReqButton() {
		return addReqButton;
	}

	public void setAddReqButton(String addReqButton) {
		this.addReqButton = addReqButton;
	}

	public boolean getIsAccountManager() {
		return isAccountManager;
	}

	public void setIsAccountManager(boolean isAccountManager) {
		this.isAccountManager = isAccountManager;
	}

	public boolean getIsPOC() {
		return isPOC;
	}

	public void setIsPOC(boolean isPOC) {
		this.isPOC = isPOC;
	}

	public void setViewWorkLog(boolean viewWorkLog) {
		this.viewWorkLog = viewWorkLog;
	}

	public void setViewProblem(boolean viewProblem) {
		this.viewProblem = viewProblem;
	}

	public void setViewChanges(boolean viewChanges) {
		this.viewChanges = viewChanges;
	}

	public void setViewAssets(boolean viewAssets) {
		this.viewAssets = viewAssets;
	}

	public void setViewReports(boolean viewReports) {
		this.viewReports = viewReports;
	}

	public void setAccountID(Long accountID) {
		this.accountID = accountID;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setCiId(String ciId) {
		this.ciId = ciId;
	}

	public void setCiName(String ciName) {
		this.ciName = ciName;
	}

	public void setCiTypeId(String ciTypeId) {
		this.ciTypeId = ciTypeId;
	}

	public void setAllCIDataHash(HashMap allCIDataHash) {
		this.allCIDataHash = allCIDataHash;
	}

	public void setEmployeeID(String employeeID) {
		this.employeeID = employeeID;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public void setReportingTo(String reportingTo) {
		this.reportingTo = reportingTo;
	}

	public void setReportingToid(String reportingToid) {
		this.reportingToid = reportingToid;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public Boolean getIsVipUser() {
		return isVipUser;
	}

	public void setIsVipUser(Boolean isVipUser) {
		this.isVipUser = isVipUser;
	}

	public void setUserDomain(String userDomain) {
		this.userDomain = userDomain;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public void setCanApproveSR(Boolean canApproveSR) {
		this.canApproveSR = canApproveSR;
	}

	public void setApproveLimit(String approveLimit) {
		this.approveLimit = approveLimit;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public void setIsFromAPI(boolean isFromAPI) {
		this.isFromAPI = isFromAPI;
	}

	/** The roles an account manager gets: the account managers' role and the permissions ticked on the page. */
	public Vector getAccManagerPermissions() {
		// The Vector keeps insertion order, with the base role first and then the ticked
		// permissions in a fixed order. Example: with only viewProblem and viewReports set, the
		// result is [SDAccountManager, ViewProblems, CreateReports].
		Vector permissions = new Vector();
		// The account manager role is always included, even when no permission is ticked.
		permissions.add("SDAccountManager");
		if (viewWorkLog) {
			permissions.add("ViewWorkLog");
		}
		if (viewProblem) {
			permissions.add("ViewProblems");
		}
		if (viewChanges) {
			permissions.add("ViewChanges");
		}
		if (viewAssets) {
			// viewAssets maps to the role ViewInventoryWS, and viewReports below maps to
			// CreateReports.
			permissions.add("ViewInventoryWS");
		}
		if (viewReports) {
			permissions.add("CreateReports");
		}
		return permissions;
	}
}
