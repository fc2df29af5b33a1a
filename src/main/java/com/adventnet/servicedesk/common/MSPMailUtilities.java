/*
 * Chooses the outgoing mail server for an account. Enabled JavaMail servers of that account are
 * tried first, then enabled ones with no account, and getAccBasedSelectedOutgoingServer reuses
 * that result before it looks at EWS servers. Both methods only read.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Outgoing mail servers by account (OutgoingMailServer.ACCOUNTID; no account: the desk's own server). */
public class MSPMailUtilities {

	/**
	 * Lazily created shared instance.
	 */
	private static MSPMailUtilities instance = null;

	public synchronized static MSPMailUtilities getInstance() {
		if (instance == null) {
			instance = new MSPMailUtilities();
		}
		return instance;
	}

	/** The enabled JavaMail servers of the account, or the desk's own when the account has none. */
	public DataObject getEnabledOutgoingJavaMailServer(Long accountId) throws Exception {
		Criteria enabled = new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
		// The same enabled criteria is reused in both queries, combined with and() with the
		// account filter.
		DataObject servers = DataAccessUtil.getInstance().get("OutgoingMailServer", enabled.and(new Criteria(Column.getColumn("OutgoingMailServer", "ACCOUNTID"), accountId, QueryConstants.EQUAL)));
		// An empty result has no OutgoingMailServer table, which triggers the fallback to rows
		// with a null ACCOUNTID; the returned object can still be empty if neither query matches.
		if (!servers.containsTable("OutgoingMailServer")) {
			servers = DataAccessUtil.getInstance().get("OutgoingMailServer", enabled.and(new Criteria(Column.getColumn("OutgoingMailServer", "ACCOUNTID"), null, QueryConstants.EQUAL)));
		}
		return servers;
	}

	/** "javamail" when a JavaMail server is enabled for the account, else "ews" when an EWS server is enabled, else "javamail". */
	public String getAccBasedSelectedOutgoingServer(Long accountId) throws Exception {
		if (getEnabledOutgoingJavaMailServer(accountId).containsTable("OutgoingMailServer")) {
			return "javamail";
		}
		Criteria ews = new Criteria(Column.getColumn("OutgoingEWSServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
		// The EWS lookup has no account criterion, so any enabled EWS row counts.
		return DBUtilities.getInstance().getTheFirstRow("OutgoingEWSServer", ews) != null ? "ews" : "javamail";
	}
}
