/*
 * Extends the base conversation utility for merging requests. Its work-order query also pulls in
 * the account mapping rows, joined on WORKORDERID. Moving worklog charges from child requests to a
 * parent takes two calls in order. preWorklogMigrationToParent asks the billing utility for the
 * charge ids of each child. postWorklogMigrationToParent then loads those charges under the parent
 * and moves them onto the parent's contract. A single instance is created lazily by the
 * synchronized getInstance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MSPConversationUtil extends ConversationUtil {

	/**
	 * Holds the lone instance; getInstance is synchronized, so concurrent first calls still create
	 * only one.
	 */
	private static MSPConversationUtil mspConversationUtil = null;
	private static Logger logger = Logger.getLogger(MSPConversationUtil.class.getName());

	public static synchronized MSPConversationUtil getInstance() throws Exception {
		if (mspConversationUtil == null) {
			mspConversationUtil = new MSPConversationUtil();
		}
		return mspConversationUtil;
	}

	@Override
	protected SelectQuery getWorkOrderPersonalitySQL(ArrayList escapeList, boolean includeUDF, long templateID) throws Exception{
		// The base query is built first so the account join below extends it; both sides of the
		// join use the same column array because both tables carry WORKORDERID.
		SelectQuery sql=super.getWorkOrderPersonalitySQL(escapeList,includeUDF,templateID);

		String[] joinColumnName={"WORKORDERID"};
		// The account mapping join is added unless the caller asked to skip it
		if(escapeList==null || !escapeList.contains("WorkOrderAccountMapping")){
			Join jWOAccMap=new Join("WorkOrder", "WorkOrderAccountMapping", joinColumnName, joinColumnName , 1);
			sql.addJoin(jWOAccMap);
			// Selecting "*" brings every account mapping column into the fetched rows next to the
			// base columns.
			sql.addSelectColumn(Column.getColumn("WorkOrderAccountMapping","*"));
		}
		return sql;
	}	
	
	/**
	 * <p> During the merge operation the child requests are merged into the parent request. <br>
	 * Collects, for each child request, the ids of the work log charges that have to be converted
	 * to the parent request's contract.
	 * </p>
	 * @param parentwoId The Id of parent request.
	 * @param woIDList The array of Id's of child requests which are to merged with parent request.
	 * @return List<Long> 	ids of work logs to be converted.
	 */
	public List<Long> preWorklogMigrationToParent(Long parentwoId,Long[] woIDList) throws Exception{
		List<Long> workLogToBeConverted=new ArrayList<Long>();
		// Each child is asked for its charges separately and the ids are gathered into one list;
		// an empty woIDList yields an empty list, while a null array would throw on its length.
		for(int i=0;i<woIDList.length;i++){
			List<Long> workLogIdsReturned = MSPBillingUtil.getInstance().handleWLConversionUnderMergeRequests(parentwoId,woIDList[i]);
			if(!workLogIdsReturned.isEmpty()){
				workLogToBeConverted.addAll(workLogIdsReturned);
			}
		}
		return workLogToBeConverted;
	}
	
	public void postWorklogMigrationToParent(Long parentwoId,List<Long> workLogToBeConverted) throws Exception{
		// A null or empty list does nothing, so calling this after the pre step found no charges
		// changes no data.
		if(workLogToBeConverted != null && !workLogToBeConverted.isEmpty()){
			boolean includeTaskWorklogs = MSPBillingUtil.getInstance().canAllowTaskWorklogBilling(null,null);
			// Whether task worklogs are billable decides if they are included in the query for the
			// parent's worklogs.
			SelectQueryImpl sql = MSPBillingUtil.getInstance().getQueryForWorkLogsOfWorkOrder(parentwoId, includeTaskWorklogs);
			sql.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
			Criteria crit = sql.getCriteria();
			// Narrows the parent's worklog query to just the charge ids collected before the
			// merge, passed as an array.
			crit =  crit.and(new Criteria(Column.getColumn("WorkOrderToCharge", "CHARGEID"), workLogToBeConverted.toArray(), 8));
			sql.setCriteria(crit);
			DataObject chargesDO = DataAccessUtil.getInstance().get(sql);
			AssociateContractForm contractForm = new AssociateContractForm();
			// The form carries the parent's contract id as a string, with worklog conversion
			// switched on, and is handed with the loaded charges to the billing utility, which
			// makes the change.
			contractForm.setContractId(String.valueOf(MSPBillingUtil.getInstance().getContractId(parentwoId)));
			contractForm.setConvertWorklogs("on");
			MSPBillingUtil.getInstance().changeContractForWorklogs(Long.valueOf(0L), contractForm, parentwoId , chargesDO , true);
		}
	}
}
