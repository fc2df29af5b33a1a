/*
 * Decides whether the current session user may open a solution. Users who can view all pass at
 * once; after them, the solution's ALL_ACCOUNTS flag grants access, and finally any overlap
 * between the SolutionAccountMapping accounts and the user's accounts does. isUserPermitted puts a
 * role check in front of this.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;

import java.util.ArrayList;
import java.util.Vector;

/** Who may see a solution: it must be for all accounts or for one of the user's accounts. */
public class MSPSolutionPermissionUtil {

	/**
	 * Lazily created shared instance.
	 */
	private static MSPSolutionPermissionUtil instance = null;

	public synchronized static MSPSolutionPermissionUtil getInstance() {
		if (instance == null) {
			instance = new MSPSolutionPermissionUtil();
		}
		return instance;
	}

	/** The user holds the role and the solution is for one of the user's accounts. */
	public boolean isUserPermitted(String role, Long solutionId) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The role check runs first, and && skips the account lookups when the role is missing.
		return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId) && isUserPermittedForSolutionForward(solutionId);
	}

	/** The solution is for all accounts, or for one of the current user's accounts. */
	public boolean isUserPermittedForSolutionForward(Long solutionId) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Users who can view all skip every account check, even for solutions with no mapping
		// rows.
		if (MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
			return true;
		}
		Object allAccounts = DBUtilities.getInstance().getResultObject("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL), "ALL_ACCOUNTS");
		// Boolean.TRUE.equals treats a null or missing flag as false, so the check falls through
		// to the account mapping.
		if (Boolean.TRUE.equals(allAccounts)) {
			return true;
		}
		Vector accounts = DBUtilities.getInstance().getResultVector("SolutionAccountMapping", new Criteria(Column.getColumn("SolutionAccountMapping", "SOLUTIONID"), solutionId, QueryConstants.EQUAL), "ACCOUNTID");
		ArrayList<Long> userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
		// Returns on the first shared account. Example: solution accounts [3, 8] and user accounts
		// [8] give true, and no mapping rows give false. contains uses equals, so the mapped ids
		// must be Long values like those in the user's list.
		for (Object account : accounts) {
			if (userAccounts.contains(account)) {
				return true;
			}
		}
		return false;
	}
}
