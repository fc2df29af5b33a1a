/*
 * Builds the criteria that limits CAB lists to the current user's accounts plus CABs with no
 * account, reading the user's accounts again on each call.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Account scope of problem and change administration. */
public class MSPProblemAndChangeUtil {

	/**
	 * Lazily created shared instance.
	 */
	private static MSPProblemAndChangeUtil instance = null;

	public synchronized static MSPProblemAndChangeUtil getInstance() {
		if (instance == null) {
			instance = new MSPProblemAndChangeUtil();
		}
		return instance;
	}

	/** CABs of the current user's accounts, and CABs of no account (CABAccountMapping). */
	public Criteria getCABScopeCriteria() throws Exception {
		Column account = Column.getColumn("CABAccountMapping", "ACCOUNTID");
		// The accounts are those of the current session user, turned into an array for the IN
		// criteria.
		Object[] accounts = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray();
		Criteria noAccount = new Criteria(account, null, QueryConstants.EQUAL);
		// An empty account list gives only the no-account criteria. Example: accounts [4, 9] give
		// ACCOUNTID IN (4, 9) OR ACCOUNTID equal to null.
		return accounts.length == 0 ? noAccount : new Criteria(account, accounts, QueryConstants.IN).or(noAccount);
	}
}
