/*
 * Looks up a project's account, the ACCOUNTID of the ProjectAccMapping row whose PROJECTID
 * matches, through one lazily made shared instance.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The account of a project (ProjectAccMapping). */
public class MSPProjectConfigUtil {

	private static MSPProjectConfigUtil instance = null;

	public synchronized static MSPProjectConfigUtil getInstance() {
		if (instance == null) {
			instance = new MSPProjectConfigUtil();
		}
		return instance;
	}

	public Long getProjectAccountID(Long projectId) throws Exception {
		// Only the ACCOUNTID column is read, and the result is cast straight to Long.
		return (Long) DBUtilities.getInstance().getResultObject("ProjectAccMapping", new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectId, QueryConstants.EQUAL), "ACCOUNTID");
	}
}
