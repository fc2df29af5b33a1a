/*
 * Adapts the request multi-level approval utility so that template approvers are looked up per
 * account. Queries start from ServiceTempAccMapping, filtered by template and account, and
 * left-join TempAccToApproveMapping for the stages. For the approver data object, they also
 * inner-join EscalateToN for the individual approvers. getTemplateConfiguredApproversDO and
 * getNextApprovalLevelName resolve the request's account first and then reuse these queries.
 * addServiceApproval wraps the parent's approval creation in the work order's account context and
 * restores the previous thread-local values afterwards.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class MSPRequestMLAUtil extends RequestMLAUtil {

	/**
	 * Private so that instances are obtained only through getInstance, which creates one on first
	 * use and returns it afterwards.
	 */
	private MSPRequestMLAUtil(){}

	private static MSPRequestMLAUtil mspRequestMLAUtil = null;
	private Logger logger = Logger.getLogger(MSPRequestMLAUtil.class.getName());
	
	public static MSPRequestMLAUtil getInstance()
	{
		if(mspRequestMLAUtil == null)
		{
			mspRequestMLAUtil = new MSPRequestMLAUtil();
		}
		return mspRequestMLAUtil;
	}

	@Override
	protected DataObject getTemplateConfiguredApproversDO(Long templateId, Long requestId) throws Exception 
	{
		// The account comes from the request, so the same template can give different approvers
		// for requests under different accounts.
		Long accId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		SelectQueryImpl servApprSQL = getServiceApprovalSQForAccount(templateId, accId);
		return DataAccessUtil.getInstance().get(servApprSQL);
	}

	/**
	 * These overrides give the inherited approval code the account-level stage table and its stage
	 * column instead of the parent's defaults.
	 */
	@Override
        protected String getServiceApproverMappingTable() {
            return "TempAccToApproveMapping";
        }
        
        @Override
        protected String getStageIdColumnName() {
            return "STAGEID";
        }

	public SelectQueryImpl getServiceApprovalSQForAccount(Long templateId, Long accId) throws Exception 
	{
		SelectQueryImpl servApprSQL = getTempConfiguredApproverSQ(templateId, accId);
		// The inner join drops stage rows without an EscalateToN entry, so only stages with at
		// least one approver remain. This differs from the left join in
		// getTempConfiguredApproverSQ, which keeps them.
		Join escalateToNJoin = new Join("TempAccToApproveMapping","EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.INNER_JOIN);
		servApprSQL.addJoin(escalateToNJoin);
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN","ESCALATETOID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN","USERID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN","ORGROLEID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN","ESCALATETONID"));
		// Added after the STAGEID sort set in getTempConfiguredApproverSQ, so rows are ordered by
		// stage first and by approver user within a stage.
		servApprSQL.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"), Boolean.TRUE));
		return servApprSQL;
	}
	
	public SelectQueryImpl getTempConfiguredApproverSQ(Long templateId, Long accId) throws Exception 
	{
		// For default-workflow templates, an account without its own workflow has accId cleared.
		// The ACCOUNTID criteria below then compare against null instead of the request's account.
		ArrayList defaultTemplates = MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow();
		if(defaultTemplates != null && defaultTemplates.contains(templateId)){
				if(!MSPDeskUtil.getInstance().isWFConfiguredForAccount(accId,templateId)){
						accId = null;
					}
			} 
		// Starting from the template-account mapping and left-joining the approver mapping keeps
		// the mapping row even when it has no configured stages.
		SelectQueryImpl tempConfiguredApproverSQ = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping")); //No I18N
		String mappColumn[] = {"TEMPACCMAPID"};  //No I18N
		tempConfiguredApproverSQ.addJoin(new Join("ServiceTempAccMapping", "TempAccToApproveMapping", mappColumn, mappColumn, Join.LEFT_JOIN)); //No I18N
		Criteria criteria = new Criteria(Column.getColumn("ServiceTempAccMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);  //No I18N
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accId,QueryConstants.EQUAL));  //No I18N
		tempConfiguredApproverSQ.setCriteria(criteria);
		tempConfiguredApproverSQ.addSortColumn(new SortColumn(Column.getColumn("TempAccToApproveMapping", "STAGEID"),false)); //No I18N
		
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "ESCALATETOID")); //No I18N
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "TEMPACCMAPID")); //No I18N
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "STAGEID")); //No I18N
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "STAGENAME")); //No I18N
		
		// The mapping's own key, notification and account columns are selected alongside the stage
		// columns so the data object carries rows of both tables.
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "TEMPACCMAPID")); //No I18N
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "NOTIFICATIONID")); //No I18N
		tempConfiguredApproverSQ.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID")); //No I18N
		return tempConfiguredApproverSQ;
	}
	
	@Override
	public String getNextApprovalLevelName(Long requestId) throws Exception
	{
		RequestDetailsBean reqDetailsBean = super.getRequestDetailsBean(requestId);
		Long accId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		Long templateId = reqDetailsBean.getTemplateId();
		// The same account-aware query that drives approver lookup supplies the rows from which
		// level display names are read.
		DataObject templateConfiguredApprsDO = DataAccessUtil.getInstance().get(getTempConfiguredApproverSQ(templateId, accId));
		HashMap<Integer, String> levelNames = MSPRequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId, templateConfiguredApprsDO);
		// Example: if the last approval level value is 2, the name for key 3 is looked up, and
		// with no entry the result is "level 3".
		int lastLevelValue = getLastApprovalLevelValue(requestId);
		lastLevelValue++;
		String apprLvlName = levelNames.get(lastLevelValue);
		if(apprLvlName == null)
		{
			apprLvlName = "level "+lastLevelValue;
		}
		return apprLvlName;
	}
	
	@Override
	public void addServiceApproval(WorkOrder woBean,ArrayList<Long> servApproversList,ArrayList<Long> orgRolesList) throws Exception
	{
		// Captures the caller's account id so the finally block puts it back whether or not super
		// throws.
		Long accThdaccountid = AccountThreadLocal.getAccountId();
		List prevThreadProperties = new ArrayList(1);
		try
		{
			AccountThreadLocal.setAccountId(Long.valueOf("0"));
			// The cast requires woBean to be an MSPWorkOrder. Any other WorkOrder raises
			// ClassCastException inside the try, and the finally block still restores the account
			// id.
			MSPWorkOrder mspWoBean = (MSPWorkOrder)woBean;
			if(mspWoBean.getAccountID() != null)
			{
				// The value returned by setAccountInThreadLocal is kept, and the finally block
				// casts it to String and applies it again to undo this change.
				prevThreadProperties.add(MSPDeskUtil.getInstance().setAccountInThreadLocal(mspWoBean.getAccountID().toString()));
			}
			super.addServiceApproval(woBean, servApproversList, orgRolesList);
		}
		finally 
		{
			AccountThreadLocal.setAccountId(accThdaccountid);
			// Restoring only when something was stored means a work order with no account id never
			// triggers a second setAccountInThreadLocal call.
			if(!prevThreadProperties.isEmpty())
			{
				MSPDeskUtil.getInstance().setAccountInThreadLocal((String)prevThreadProperties.get(0));
			}
		}
	}

}
