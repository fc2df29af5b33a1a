/*
 * Narrows the allowed values of the approver and on-behalf-of approver lookups on a change to
 * those permitted for the change's account. The superclass criteria is always built first. For the
 * two approver fields, the change ID is taken from the API request, its account is looked up, and
 * that account's approver scoping criteria is merged into the result. Every other field gets the
 * superclass criteria unchanged.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MSPChangeApprovalHandler extends ChangeApprovalHandler
{

	protected MSPChangeApprovalHandler() throws Exception
	{
	}

	private static MSPChangeApprovalHandler changeApprovalHandler = null;
	private Logger logger = Logger.getLogger(MSPChangeApprovalHandler.class.getName()); // No I18N

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static MSPChangeApprovalHandler getInstance() throws Exception
	{
		if (changeApprovalHandler == null)
		{
			changeApprovalHandler = new MSPChangeApprovalHandler();
		}
		return changeApprovalHandler;
	}

	@Override
	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception
	{
		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if ("approver".equals(referringField.getName()) || "obo_approver".equals(referringField.getName())) // No I18N
		{
			// The change ID comes from the request's entity or relationship name and its
			// navigation info, so the scope follows the change being approved rather than any
			// value in the field data.
			Long changeId = MultiLevelApprovalUtil.getInstance().getModuleId(apiRequest.getEntityOrRelationshipName(), apiRequest.navigationInfo);
			Long accountId = MSPDeskUtil.getInstance().getEntityAccountID("change", changeId); // No I18N
			baseCrit = APIFrameworkUtil.mergeCriteria(baseCrit, MSPDeskUtil.getInstance().getApproverAccountScopingCriteria("change", accountId)); // No I18N
		}
		return baseCrit;
	}
}
