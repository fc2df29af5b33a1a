/*
 * Adds MSP account scoping to the survey actions inherited from SurveyViewAction. Surveys and
 * templates are first persisted by the parent, then linked to accounts through
 * MSPSurveyUtil.handleAccountMappingEntries. loadTemplate adds the template's account data, plus
 * either user groups or criteria values for the selected accounts. Starting a survey deletes and
 * rebuilds its account mappings before the parent runs. Report and response-view queries get their
 * technician list flattened and are then restricted to the relevant accounts. createSelectQuery
 * joins work orders through to their account definitions.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.survey.util.MSPSurveyUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupBean;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSurveyViewAction extends SurveyViewAction{

	private static Logger logger = Logger.getLogger(MSPSurveyViewAction.class.getName());
	public MSPSurveyViewAction() throws Exception {}

	@Override
	protected Long persistSurveyDO(JSONObject surveyObj, DataObject surveyDO, Row surveyRow)
			throws Exception {
		logger.log(Level.FINE,"adding survey");
		// The parent persists first because its returned survey id is the key the account mapping
		// rows are written against; the id handed back is whatever handleAccountMappingEntries
		// returns.
		return MSPSurveyUtil.getInstance().handleAccountMappingEntries(super.persistSurveyDO(surveyObj,surveyDO,surveyRow),"Survey_Main","SurveyAccMapping","SURVEYID","ACCOUNTID", surveyObj);
	}

	@Override
	public Long addTemplate(JSONObject templateObj) throws Exception {
		logger.log(Level.FINE,"adding template");
		Long tempID = super.addTemplate(templateObj) ;
		// Templates follow the same order: the parent adds the template, and the new TEMPLATEID is
		// then mapped to accounts in SurveyTempAccMapping.
		return  MSPSurveyUtil.getInstance().handleAccountMappingEntries(tempID,"Survey_Templates","SurveyTempAccMapping","TEMPLATEID","ACCOUNTID", templateObj);
	}

	@Override
	public JSONObject loadTemplate(Long tempID) throws Exception{
		JSONObject accJSONObj;
		JSONObject templateJSON = super.loadTemplate(tempID);
		JSONArray accountsArray;
		try {
			accountsArray = AccountUtil.getInstance().getAccMappingList("Survey_Templates","TEMPLATEID", "ALL_ACCOUNTS","Survey"
					,String.valueOf(tempID), true,"SurveyTempAccMapping","TEMPLATEID","ACCOUNTID");
			templateJSON.put("accountData",accountsArray);
			if(accountsArray != null){
				// Only the first element of the mapping list is read; its selectedAccountIds
				// string decides which extra options are attached.
				accJSONObj = (JSONObject)accountsArray.get(0);
				String selAccs = accJSONObj.get("selectedAccountIds").toString();
				// With no selected accounts, an empty user-group list is attached, along with
				// criteria values built for a null account array.
				if("".equals(selAccs)){
					accJSONObj.put("mspUserGroups",new JSONArray());
					accJSONObj.put("mspCriteriaValues",MSPSurveyUtil.getInstance().getMSPCriteriaValues(null));
				}else if(!accJSONObj.getBoolean("isGlobal")) {
					// Ids are joined by "#----#", so "5#----#9" becomes [5, 9]; a part that is not
					// a number throws, which the catch below only logs.
					String[] accArr = selAccs.split("#----#");
					int accLength = accArr.length;
					Long[] accArray = new Long[accLength];
					for(int i = 0;i < accLength; i++){
						accArray[i]= Long.parseLong(accArr[i]);
					}
					// Templates whose group_id is "4" get user groups for the accounts, and all
					// others get criteria values.
					if("4".equals(templateJSON.optString("group_id"))){ //NO I18N
						JSONArray userGroupArray = new JSONArray();
						Map ugMap= MSPUserGroupUtil.getInstance().getUsergroupsForAccounts(accArray);
						Set keySet = ugMap.keySet();
						Iterator iterator = keySet.iterator();
						while(iterator.hasNext()){
							String ugId =(String)iterator.next();
							UserGroupBean ugbean = (UserGroupBean)ugMap.get(ugId);
							String ugName=ugbean.getUserGroupName();
							// Each entry's text is the user-group name followed by ", " and its
							// account name, with the map key as a numeric id.
							ugName+=", "+ugbean.getAccountName();
							JSONObject tempJson = new JSONObject();
							tempJson.put("id",Long.valueOf(ugId));
							tempJson.put("text",ugName);
							userGroupArray.put(tempJson);
						}
						accJSONObj.put("mspUserGroups",userGroupArray);
					}
					else{
						JSONArray critArray = MSPSurveyUtil.getInstance().getMSPCriteriaValues(accArray);
						accJSONObj.put("mspCriteriaValues",critArray);
					}
				}
			}
		}catch (Exception e){
			// Failures are logged at FINE and the template is still returned, possibly with
			// accountData set but without the per-account options.
			logger.log(Level.FINE,"Exception in filling account details in Survey Template JSON {0}",e.getMessage());
		}
		return templateJSON;
	}

	@Override
	void updateHistoryAndStartSurvey(Long sID,JSONObject surveyObj,Long status_id,String updateString) throws Exception {

		if(sID!=null){
			// The old mappings are deleted in their own transaction and then re-added from
			// surveyObj, so the stored accounts match the submitted selection.
			Criteria surveyAccCrit = new Criteria(Column.getColumn("SurveyAccMapping","SURVEYID"),new Long(sID),0);
			try{
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().delete(surveyAccCrit);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}catch (Exception e){
				// On failure the delete is rolled back and a message-less Exception is thrown, so
				// neither the re-mapping nor the parent update runs.
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				throw new Exception();
			}
		MSPSurveyUtil.getInstance().handleAccountMappingEntries(sID,"Survey_Main","SurveyAccMapping","SURVEYID","ACCOUNTID", surveyObj);
		}
		super.updateHistoryAndStartSurvey(sID,surveyObj,status_id,updateString);
	}

	@Override
	public SelectQuery getSelectQueryForReportChart(JSONObject reportObj) throws Exception{
		// The techIDs array is rewritten in place as a comma-separated string before the parent
		// builds the query, e.g. [3,8] becomes "3,8"; a missing array becomes "".
		StringBuilder technicianString = new StringBuilder();
		JSONArray technicianArr = reportObj.optJSONArray("techIDs");
		if(technicianArr != null){
			for (int i = 0; i < technicianArr.length(); i++) {
				if("".equals(technicianString.toString())){
					technicianString.append(technicianArr.optString(i));
				}else{
					technicianString.append(",").append(technicianArr.optString(i));
				}
			}
		}
		reportObj.put("techIDs",technicianString.toString());
		SelectQuery sq = super.getSelectQueryForReportChart(reportObj);
		return appendMSPReportCriteria(sq, reportObj);
	}


	@Override
	public SelectQuery getSelectQueryForResponseView(JSONObject reportObj) throws Exception {

		// Same flattening of techIDs as for report charts, done before the parent builds the
		// response-view query.
		StringBuilder technicianString = new StringBuilder();
		JSONArray technicianArr = reportObj.optJSONArray("techIDs");
		if(technicianArr != null){
			for (int i = 0; i < technicianArr.length(); i++) {
				if("".equals(technicianString.toString())){
					technicianString.append(technicianArr.optString(i));
				}else{
					technicianString.append(",").append(technicianArr.optString(i));
				}
			}
		}
		reportObj.put("techIDs",technicianString.toString());
		SelectQuery sq = super.getSelectQueryForResponseView(reportObj);

		return appendMSPReportCriteria(sq, reportObj);
	}

	/**
	 * For a global report, the filter is the thread-local account unless that id is 0, in which
	 * case nothing is added; otherwise the accounts come from account_data[0].accountsList split
	 * on "#----#". A null account array leaves the query unchanged.
	 */
	private SelectQuery appendMSPReportCriteria(SelectQuery sq, JSONObject reportObj) throws Exception {
		Boolean globalReport = reportObj.optBoolean("globalReport",false);

		Long[] finalAccArr = null;
		if(globalReport){
			Long accID = MSPThreadLocal.getAccountId();
			if(accID != 0L) {
				finalAccArr = new Long[1];
				finalAccArr[0] = accID;
			}
		}else{
			JSONArray accJSON = reportObj.optJSONArray("account_data");
			String accString = accJSON.getJSONObject(0).optString("accountsList");
			if(accString!= null && !"".equals(accString)){
				String[] accArray = accString.split("#----#");
				int accLength = accArray.length;
				finalAccArr = new Long[accLength];
				for(int i = 0;i < accLength; i++){
					finalAccArr[i] = Long.parseLong(accArray[i]);
				}
			}
		}
		if(finalAccArr != null) {
			// The two criteria branches split responses on whether
			// SurveyResponseRequestMapping.RESPONSEID is null; one branch checks the requester's
			// account and the other the work order's account, each against the same id array.
			sq.addJoin(new Join("SurveyResponseRequestMapping","WorkOrderAccountMapping",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1));
			sq.addJoin(new Join("Survey_Response_Main","RequesterAccountMapping",new String[]{"USERID"},new String[]{"USERID"}, 2));
			Column surveyRequestMappingIdCol = Column.getColumn("SurveyResponseRequestMapping","RESPONSEID");
			Criteria genCrit = new Criteria(surveyRequestMappingIdCol,null,0);
			genCrit = genCrit.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), finalAccArr, 8));
			Criteria woCri = new Criteria(surveyRequestMappingIdCol,null,1);
			woCri = woCri.and(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), finalAccArr, 8));

			sq.setCriteria(APIFrameworkUtil.mergeCriteria(sq.getCriteria(), woCri.or(genCrit)));
		}
		return sq;
	}

	@Override
	protected SelectQueryImpl createSelectQuery() throws Exception {
		// The parent query gains WorkOrder to WorkOrderAccountMapping to AccountDefinition joins,
		// with ACCOUNTID matched to ORG_ID, so account columns can be used by the query.
		SelectQueryImpl sqi = super.createSelectQuery();
		String[] joinCol21 = new String[] { "WORKORDERID" };//No I18N
		String[] joinCol22 = new String[]{"WORKORDERID"};//No I18N
		Join join21 = new Join("WorkOrder", "WorkOrderAccountMapping", joinCol21, joinCol22, 1);//No I18N
		sqi.addJoin(join21);
		String[] joinCol23 = new String[] { "ACCOUNTID" };//No I18N
		String[] joinCol24 = new String[]{"ORG_ID"};//No I18N
		Join join22 = new Join("WorkOrderAccountMapping", "AccountDefinition", joinCol23, joinCol24, 1);//No I18N
		sqi.addJoin(join22);
		return sqi;
	}
}
