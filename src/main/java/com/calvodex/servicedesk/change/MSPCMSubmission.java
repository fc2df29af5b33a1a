/*
 * Builds, for one change template, a map from each default-value user who is a requester to an
 * account ID. The account is reached through that user's department, the department's site, and
 * the account mapped to the site. A single shared instance comes from getInstance. The lookup runs
 * one joined query filtered by template ID, then walks the default-value rows in memory, skipping
 * users already mapped.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPCMSubmission
{
	private MSPCMSubmission() throws Exception
	{
	}

	private static MSPCMSubmission mspCmSubmission = null;

	/**
	 * Synchronized so that concurrent first callers all receive the same lazily created instance.
	 */
	public static synchronized MSPCMSubmission getInstance() throws Exception
	{
		if (mspCmSubmission == null)
		{
			mspCmSubmission = new MSPCMSubmission();
		}
		return mspCmSubmission;
	}

	/**
	 * Returns an empty map when the template has no default-value rows. Rows with a null USERID,
	 * or whose user type is not "Requester", are skipped. A user seen twice keeps the first
	 * account found.
	 */
	protected HashMap<Long, Long> getRequesterAccountMapForTemplate(Long templateId) throws Exception
	{
		HashMap<Long, Long> requesterAccountMap = new HashMap<Long, Long>();

		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChangeTplt_Roles_DefVal")); // No I18N
		query.addJoin(new Join("ChangeTplt_Roles_DefVal", "UserDepartment", new String[] { "USERID" }, new String[] { "USERID" }, 2)); // No I18N
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, 2)); // No I18N
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, 2)); // No I18N
		query.addSelectColumn(Column.getColumn("ChangeTplt_Roles_DefVal", "*"));
		query.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));

		Criteria cri = new Criteria(Column.getColumn("ChangeTplt_Roles_DefVal", "TEMPLATEID"), templateId, 0); // No I18N
		query.setCriteria(cri);

		DataObject dob = ResourcesUtil.getInstance().get(query);
		if (!dob.isEmpty())
		{
			Iterator itr = dob.getRows("ChangeTplt_Roles_DefVal");
			Row defValRow = null;
			Long defValUser = null;
			while (itr.hasNext())
			{
				defValRow = (Row) itr.next();
				defValUser = (Long) defValRow.get("USERID"); // No I18N
				if (defValUser != null)
				{
					if (("Requester").equals(ServiceDeskUtil.getInstance().getUserType(defValUser))) // No I18N
					{
						if (!requesterAccountMap.containsKey(defValUser))
						{
							// Each getRow call, given the previous row, follows the join one table
							// further: from the default-value row to its department row, then to
							// the department definition, then to the account-site mapping that
							// holds ACCOUNTID.
							Row udrow = dob.getRow("UserDepartment", defValRow); // No I18N
							Row ddRow = dob.getRow("DepartmentDefinition", udrow); // No I18N
							Row userAccRow = dob.getRow("AccountSiteMapping", ddRow); // No I18N
							Long defValUserAcc = (Long) userAccRow.get("ACCOUNTID"); // No I18N
							requesterAccountMap.put(defValUser, defValUserAcc);
						}
					}
				}
			}
		}
		logger.log(Level.FINE, "requesterAccountMapForTemplate:{0}", new Object[] { requesterAccountMap }); // No I18N
		return requesterAccountMap;
	}

	private static Logger logger = Logger.getLogger(MSPCMSubmission.class.getName());
}
