/*
 * Builds approver lists by account and trims user groups on a template's SLA associations, through
 * one lazily made shared instance. getAccountApprovers reads accounts and technicians from
 * AccountUtil. updateUserGroupsOfSlaAssociations issues a single delete whose criterion nests a
 * subquery over the template's associations.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Service templates by account: who may approve for an account, and the user groups of the template's SLA associations. */
public class MSPServiceTemplateUtil {

	private static MSPServiceTemplateUtil instance = null;

	public synchronized static MSPServiceTemplateUtil getInstance() {
		if (instance == null) {
			instance = new MSPServiceTemplateUtil();
		}
		return instance;
	}

	/** The technicians of the account (of all the user's accounts for 0) by id and name. */
	public JSONArray getAccountApprovers(Long accountId) throws Exception {
		// An account of null or 0 widens the search to every account of the current user. If the
		// user has none, an empty array comes back without asking for technicians.
		Long[] accounts = (accountId == null || accountId == 0L) ? AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray(new Long[0]) : new Long[]{accountId};
		JSONArray approvers = new JSONArray();
		if (accounts.length == 0) {
			return approvers;
		}
		// Each technician id is paired with its user name, one lookup per id.
		for (Long userId : AccountUtil.getInstance().getAccountTechIds(accounts, null)) {
			approvers.put(new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(userId)));
		}
		return approvers;
	}

	/** Keeps, on the template's SLA associations, only the user groups of the list. */
	public void updateUserGroupsOfSlaAssociations(Long templateId, ArrayList userGroupIds) throws Exception {
		SelectQuery associations = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
		associations.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "ID"));
		associations.setCriteria(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL));
		Criteria criteria = new Criteria(Column.getColumn("SC_TemplateSLAAssociationUG_Mapping", "ASSOCIATIONID"), new DerivedColumn("ID", associations), QueryConstants.IN);
		// With a non-empty list, the mappings whose group is in it survive. A null or empty list
		// deletes every user group mapping of the template's associations. For example, groups 3
		// and 4 with the list [3] leave only 3.
		if (userGroupIds != null && !userGroupIds.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociationUG_Mapping", "USERGROUPID"), userGroupIds.toArray(), QueryConstants.NOT_IN));
		}
		DataAccessUtil.getInstance().delete(criteria);
	}
}
