/*
 * Adds per-account behavior to the common survey utilities. A survey is either linked to accounts
 * through SurveyAccMapping rows or flagged ALL_ACCOUNTS, and most overrides first call the
 * superclass and then add a left join, a narrowing criteria or extra criteria entries. The account
 * comes from the work order, from the requester or from the thread-local account id, where 0 means
 * no account. Criteria pickers return JSON arrays of VALUE/TITLE or id/text pairs, and site-scoped
 * rows get site and account names in their titles. Code 200 is the extra yes-only criterion that
 * getCriteriaJsonObject emits for POCID conditions.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSurveyUtil extends CommonSurveyUtil{
	
	private static Logger logger = Logger.getLogger(MSPSurveyUtil.class.getName());
	/**
	 * Lazily created shared instance returned by getInstance; several methods call getInstance()
	 * again instead of using this.
	 */
	private static MSPSurveyUtil mspSurveyUtil = null;
	/**
	 * Localized bundle for the default locale, used for every alert and label. If the
	 * constructor's load throws, it stays null.
	 */
	private SDResourceBundle bnd;
	private AccountUtil accUtil = AccountUtil.getInstance();
	private MSPDeskUtil mspUtil = MSPDeskUtil.getInstance();
		
	static{
		// Runs once at class load and appends the account mapping table to the inherited static
		// tableNames list.
		tableNames.add("SurveyAccMapping");
	}
	
	/**
	 * Errors while loading the resource bundle are printed and swallowed, so construction still
	 * succeeds.
	 */
	public MSPSurveyUtil() throws Exception{
		try {
			bnd = new SDResourceBundle(Locale.getDefault());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
			
	/**
	 * Creates the instance on the first call and hands back the same object on later calls.
	 */
	public static MSPSurveyUtil getInstance() throws Exception{
		if(mspSurveyUtil == null){
			mspSurveyUtil = new MSPSurveyUtil();
		}
		return mspSurveyUtil;
	}
	
	/**
	 * Requires a non-empty account_data array, or throws the localized accountData alert. When the
	 * array has exactly one entry, that entry's accountsList must also be non-empty; arrays with
	 * two or more entries skip that check. All remaining checks and the returned result come from
	 * the superclass.
	 */
	@Override
	public boolean validSurveyObject(JSONObject surveyObj) throws Exception {
		JSONArray accountArray = surveyObj.optJSONArray("account_data");
		if(accountArray==null||accountArray.length()==0){
				throw new Exception(bnd.getString("sdp.msp.survey.alert.accountData"));
			}
		int accJSONLength = accountArray.length();
		if(accJSONLength == 1) { //Validate whether any accounts are present
			// optString yields an empty string for a missing key, so a missing list and a blank
			// list both fail the test below.
			String accList = accountArray.getJSONObject(0).optString("accountsList");
			if(accList==null || "".equals(accList)){
				throw new Exception(bnd.getString("sdp.msp.survey.alert.addaccount"));
			}
		}
		return super.validSurveyObject(surveyObj);
	}

	/**
	 * Left join to SurveyAccMapping on SURVEYID, so surveys without mapping rows still appear and
	 * account conditions can be applied, as getSurveysForAccount does.
	 */
	@Override
	public SelectQuery getSurveySelectQuery() throws Exception{
		SelectQuery sq = super.getSurveySelectQuery();
		Join accJoin = new Join("Survey_Main","SurveyAccMapping",new String[]{"SURVEYID"},new String[]{"SURVEYID"},Join.LEFT_JOIN);
		sq.addJoin(accJoin);
		return sq;
	}
	
	/**
	 * Same left join on the single-survey query, so the fetched DataObject also carries that
	 * survey's account mappings.
	 */
	@Override
	public SelectQuery getSurveyDOSQL(Long sID,String match) throws Exception{
		SelectQuery sq = super.getSurveyDOSQL(sID,match);
		Join accJoin = new Join("Survey_Main","SurveyAccMapping",new String[]{"SURVEYID"},new String[]{"SURVEYID"},Join.LEFT_JOIN);
		sq.addJoin(accJoin);
		return sq;
	}
	
	/**
	 * For forAdmin 0 the base JSON is returned untouched. Otherwise accountData is added from
	 * AccountUtil, and the first entry gets picker data. With no selected accounts it gets empty
	 * mspUserGroups plus unscoped criteria values. For a non-global selection it gets user groups
	 * for those accounts when group_id is 4, else criteria values scoped to them. Any exception is
	 * logged at FINE and the partly filled JSON is still returned.
	 */
	@Override
	public JSONObject getSurveyJSONFromDO(Long sID,DataObject surveyDO, String match,int forAdmin) throws Exception{
		JSONObject surveyJSON = super.getSurveyJSONFromDO(sID,surveyDO,match,forAdmin);
		if(forAdmin == 0){
			return surveyJSON;
		}
		try{
			JSONArray accountsArray = accUtil.getAccMappingList("Survey_Main",
					"SURVEYID","ALL_ACCOUNTS","Survey",String.valueOf(sID), 
					true,"SurveyAccMapping", "SURVEYID","ACCOUNTID");
			surveyJSON.put("accountData", accountsArray);
			if(accountsArray != null){
				JSONObject accJSONObj = (JSONObject)accountsArray.get(0);
				// selectedAccountIds is one string joined by "#----#"; for example "3#----#8"
				// becomes accArray {3, 8}, while an empty string means no specific accounts were
				// chosen.
				String selAccs = accJSONObj.get("selectedAccountIds").toString();
				if("".equals(selAccs)){
					accJSONObj.put("mspUserGroups", new JSONArray());
					accJSONObj.put("mspCriteriaValues", getInstance().getMSPCriteriaValues(null));
				}
				else if(!accJSONObj.getBoolean("isGlobal")){		
					String[] accArr = selAccs.split("#----#");
					int accLength = accArr.length;
					Long[] accArray = new Long[accLength];
					for(int i = 0; i < accLength; i++){
						accArray[i] = Long.parseLong(accArr[i]);
					}				
					// Each user-group option gets the parsed map key as id and "group name,
					// account name" as text; map iteration decides the order.
					if(surveyJSON.getLong("group_id") == 4){
						JSONArray userGroupArray = new JSONArray();
						Map ugMap = MSPUserGroupUtil.getInstance().getUsergroupsForAccounts(accArray);
						Iterator iterator= ugMap.keySet().iterator();
						while (iterator.hasNext()) {
							String ugId = (String)iterator.next();
							UserGroupBean ugbean = (UserGroupBean)ugMap.get(ugId);		
							String ugName = ugbean.getUserGroupName();					
							ugName = ugName+", "+ugbean.getAccountName();
							JSONObject tempJson=new JSONObject();
							tempJson.put("id",Long.valueOf(ugId));
							tempJson.put("text",ugName);
							userGroupArray.put(tempJson);
						}	
						accJSONObj.put("mspUserGroups", userGroupArray);
					}
					else{
						JSONArray critArray = getMSPCriteriaValues(accArray);
						accJSONObj.put("mspCriteriaValues", critArray);
					}			
				}
			}
		}
		catch(Exception e){
			// Parse errors from Long.parseLong and an empty accounts array at get(0) also land
			// here, leaving the JSON without those picker entries.
			logger.log(Level.FINE,"Exception in filling account details in Survey JSON {0}", e.getMessage());
		}
		return surveyJSON;		
	}	
			
	/**
	 * Handles criteria codes "54", "7" and "200" itself and passes every other code to the
	 * superclass. Each branch fills an id-to-label map, which the final loop turns into {id, text}
	 * objects. Hashtable iteration order is unspecified, so the output is not sorted.
	 */
	@Override
	public JSONArray getGlobalCriteriaValue(String criteria, String siteName)
			throws Exception {
		if (!"54".equals(criteria) && !"7".equals(criteria) &&  !String.valueOf(200).equals(criteria)){
			return super.getGlobalCriteriaValue(criteria, siteName);
		}
		// Hashtable rejects null keys and values, so a null department id from the API would throw
		// on put.
		Map hash = new Hashtable();
		JSONArray Values = new JSONArray();
		if ("54".equals(criteria)) {
			// Code 54 takes the sites matching siteName and passes them through AccountUtil, which
			// supplies the id-to-label map with account names.
			hash = accUtil.getSiteHashWithAccountName(ServiceDeskUtil.getInstance().getAllMatchingSites(true, 25, siteName));
		}
		else if ("7".equals(criteria)) {
			// Code 7 pages through the department API 100 rows at a time, with start_index 1, 101,
			// 201 and so on, until list_info.has_more_rows is false. The same list_info object is
			// reused and only start_index changes between calls.
			JSONObject inputData = new JSONObject();
			JSONObject list_info = new JSONObject();
			list_info.put("row_count", 100);
			list_info.put("fields_required", new JSONArray().put("id").put("site").put("name").put("account"));
			boolean hasMoreRows = true;
			int startIndex = 1;
			while(hasMoreRows) {
				list_info.put("start_index", startIndex);
				inputData.put("list_info", list_info);

				APIRequest departmentGet = DepartmentApiUtil.getInstance().invokeDepartmentAPICall(inputData, ServiceDeskUtil.getInstance().getUserId());
				hasMoreRows = departmentGet.result.er.getResultJSON(EntityOperation.GET)
						.getJSONObject("list_info").optBoolean("has_more_rows");
				JSONArray departmentArray = departmentGet.er.getResultJSON(EntityOperation.GET).optJSONArray(departmentGet.entity.getPluralName());
				// startIndex only moves when another page exists. The rows of the current page are
				// still processed before the loop condition is checked again.
				if(hasMoreRows) {
					startIndex += 100;
				}

				for(int iter=0; iter<departmentArray.length(); iter++) {
					JSONObject departmentObj = (JSONObject) departmentArray.get(iter);
					// A department with a site gets "name (site,account)", or "name (site)" when
					// the account object is null. For example "Sales" at site "East" under account
					// "Retail" becomes "Sales (East,Retail)".
					if(departmentObj.has("site") && !departmentObj.isNull("site")) {
						JSONObject siteObj = (JSONObject) departmentObj.get("site");
						JSONObject accountObj = (JSONObject) departmentObj.get("account");
						String name = sdUtil.getSiteName(siteObj.getLong("id"));
						if(accountObj != null) {
							name = name + "," + accUtil.getAccountName(accountObj.getLong("id"));
						}
						hash.put(departmentObj.get("id"),departmentObj.get("name")+" ("+name+")");
					}
					else {
						hash.put(departmentObj.get("id"),departmentObj.get("name")+" (Default Settings)");
					}
				}
			}
		}
		else if(String.valueOf(200).equals(criteria)){
			// Code 200 offers the single key "true" with the localized yes label.
			hash.put("true",bnd.getString("sdp.admin.settings.yes"));
		}
		for (Iterator i = hash.keySet().iterator(); i.hasNext();) {
			Object id = i.next();
			Object value = hash.get(id);
			JSONObject Val = new JSONObject();
			Val.put("id", id);
			Val.put("text", value);
			Values.put(Val);
		}
		return Values;
	}
	
	/**
	 * Builds {criteria, values} entries for criteria 1 through 16 in order, then 200. Criterion 1
	 * gets no values. Criterion 15 gets two lists, for template group 1 and then group 2, which
	 * are the non-catalog and catalog filters in getCriteriaValues. The others get one list scoped
	 * to accArray, where null means unscoped. Criterion 200 is always fetched without accounts.
	 */
	public JSONArray getMSPCriteriaValues(Long[] accArray) throws Exception{
		JSONArray critValuesArray = new JSONArray();
		for(int i = 1;i<=16;i++){
			JSONObject thisCriteria = new JSONObject();
			thisCriteria.put("criteria",i);
			if(i==1){
				critValuesArray.put(thisCriteria);
			}
			else if(i==15){
				JSONArray templateValues = new JSONArray();
				templateValues.put(getInstance().getCriteriaValues(i,1,accArray));
				templateValues.put(getInstance().getCriteriaValues(i,2,accArray));
				thisCriteria.put("values",templateValues);
				critValuesArray.put(thisCriteria);
			}
			else{
				thisCriteria.put("values",getInstance().getCriteriaValues(i,-1,accArray));
				critValuesArray.put(thisCriteria);
			}
		}
		JSONObject thisCriteria = new JSONObject();
		thisCriteria.put("criteria",
				200);
		thisCriteria.put("values",getInstance().getCriteriaValues(
				200, -1));
		critValuesArray.put(thisCriteria);
			
		return critValuesArray;
	}	
	
	@Override
	public JSONArray getCriteriaValues(int id,int surveyGroupID) throws Exception{
		return getCriteriaValues(id,surveyGroupID,null);
	}
	
	/**
	 * Codes 4, 6, 12 and 13 build VALUE/TITLE lists directly from account-aware lookup maps and
	 * return early. Codes 17 and 200 add one yes option. Codes 2, 11 and 15 only pick a table, its
	 * columns and an optional filter, and the shared query after the switch reads them. Any other
	 * code is answered by the superclass.
	 */
	public JSONArray getCriteriaValues(int id,int surveyGroupID,Long[] accArray) throws Exception{
		JSONArray critArr = new JSONArray();
		String tablename = null;
		String valueColumn = null;
		String titleColumn = null;
		Table table = null;
		Criteria criteria = null;
		Boolean siteRequired = false;
		Boolean accountRequired = false;	
		String siteColumn = null;
		String subCatColumn = null; 
		switch(id){
			// Departments (2), like queues (11), are site-scoped, so their titles later get the
			// site name and, where found, the account name.
			case 2:
				tablename = "DepartmentDefinition";
				valueColumn = "DEPTID";
				titleColumn = "DEPTNAME";
				table = new Table(tablename);	
				siteRequired = true;
				accountRequired = true;
				siteColumn = "SITEID";
				break;
			case 4:
				if(accArray == null){
					return super.getCriteriaValues(id,surveyGroupID);
				}
				Map categoryHash = mspUtil.getCategoryHash(accArray, true, false);
				for (Iterator i = categoryHash.keySet().iterator(); i.hasNext();) {
					Object value = i.next();
					Object title = categoryHash.get(value);
					JSONObject critObj = new JSONObject();
					critObj.put("VALUE", value);
					critObj.put("TITLE", title);
					critArr.put(critObj);
				}
				return critArr;
			// Account names are appended to site titles unless exactly one account is given. A
			// null account array is replaced by {0} before the site lookup.
			case 6:
				boolean appendAccountName = true;
				if(accArray != null && accArray.length == 1){
					appendAccountName = false;
				}
				if(accArray == null){
					accArray = new Long[]{0L};
				}
				Map siteHash = accUtil.getSitesForAccounts(accArray,ServiceDeskUtil.getInstance().getUserId(),appendAccountName);
				for (Iterator i = siteHash.keySet().iterator(); i.hasNext();) {
					Object value = i.next();
					Object title = siteHash.get(value);
					JSONObject critObj = new JSONObject();
					critObj.put("VALUE", value);
					critObj.put("TITLE", title);
					critArr.put(critObj);
				}
				return critArr;
			case 11:
				tablename = "QueueDefinition";
				valueColumn = "QUEUEID";
				titleColumn = "QUEUENAME";
				table = new Table(tablename);
				siteRequired = true;
				accountRequired = true;
				siteColumn = "SITEID";
				break;
			case 12:
				if(accArray == null){
					return super.getCriteriaValues(id,surveyGroupID);
				}
				Map catHash = mspUtil.getSubCategoryHash(accArray, false, false);
				for (Iterator i = catHash.keySet().iterator(); i.hasNext();) {
					Object value = i.next();
					Object title = catHash.get(value);
					JSONObject critObj = new JSONObject();
					critObj.put("VALUE", value);
					critObj.put("TITLE", title);
					critArr.put(critObj);
				}
				return critArr;
			case 13:
				if(accArray == null){
					return super.getCriteriaValues(id,surveyGroupID);
				}
				Map itemHash = mspUtil.getItem(accArray, false);
				for (Iterator i = itemHash.keySet().iterator(); i.hasNext();) {
					Object value = i.next();
					Object title = itemHash.get(value);
					JSONObject critObj = new JSONObject();
					critObj.put("VALUE", value);
					critObj.put("TITLE", title);
					critArr.put(critObj);
				}
				return critArr;
			case 15:
				tablename = "RequestTemplate_List";
				valueColumn = "TEMPLATEID";
				titleColumn = "TEMPLATENAME";
				table = new Table(tablename);
				// Group 1 keeps non-catalog templates and group 2 keeps catalog templates. Any
				// other value, such as -1, leaves the template list unfiltered.
				if(surveyGroupID == 1){
					criteria = new Criteria(new Column(tablename,"IS_CATALOG_TEMPLATE"),false,QueryConstants.EQUAL);
				}
				else if(surveyGroupID == 2){
					criteria = new Criteria(new Column(tablename,"IS_CATALOG_TEMPLATE"),true,QueryConstants.EQUAL);
				}
				break;
			// 17 and 200 break out with tablename still null, so the query block is skipped and
			// the one-item array is returned.
			case 17:
			case 200:				
				JSONObject trueObj = new JSONObject();
				trueObj.put("VALUE", "1");
				trueObj.put("TITLE", bnd.getString("sdp.admin.settings.yes"));
				critArr.put(trueObj);
				break;
			default:
				return super.getCriteriaValues(id,surveyGroupID);
		}
		// Shared query for codes 2, 11 and 15. It selects every column of the chosen table,
		// applies the group filter and then adds account scoping when accounts are given.
		if(tablename != null && !tablename.isEmpty()){
			SelectQueryImpl sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn(tablename, "*"));
			if(criteria != null){
				sq.setCriteria(criteria);
			}
			if(accArray != null){
				sq = addAccountSpecificCriteria(id,tablename,siteColumn,accArray,sq);
			}
			DataObject critDO = ResourcesUtil.getInstance().get(sq);
			Iterator itr = critDO.getRows(tablename);
			// The site id to name map is loaded once, and only for site-scoped codes.
			Map siteIdVsName = siteRequired?ServiceDeskUtil.getInstance().getAllSite():null;
			while(itr.hasNext()){
				Row critRow = (Row)itr.next();
				JSONObject critObj = new JSONObject();
				critObj.put("VALUE", critRow.get(valueColumn));
				// For example, queue "L1" at site "East" owned by account "Retail" is titled "L1
				// (East,Retail)". At a site with no account it is "L1 (East)", and with a null
				// SITEID it is "L1 (Default Settings)".
				if(siteRequired){
					Long siteID = (Long) critRow.get(siteColumn);
					if(siteID!= null){
						String siteName = (String)siteIdVsName.get(siteID);
						if(accountRequired){
							Long accountID = accUtil.getAccountForSite(siteID);
							if(accountID != null){
								String accountName = accUtil.getAccountName(accountID);
								siteName = siteName + "," + accountName;
							}
						}
						critObj.put("TITLE", critRow.get(titleColumn)+" ("+siteName+")");
					}
					else{
						critObj.put("TITLE", critRow.get(titleColumn)+" (Default Settings)");
					}
				}
				else{
					critObj.put("TITLE", critRow.get(titleColumn));
				}
				critArr.put(critObj);
			}
		}
		return critArr;
	}
		
	/**
	 * For site-scoped tables, left-joins AccountSiteMapping on the site column and limits rows to
	 * the given accounts' sites. Departments (code 2) must match one of those sites, while other
	 * codes, such as queues, also keep rows whose site is null. For request templates (code 15, no
	 * site column) the scope criteria comes from MSPAGMappingUtil. Any criteria already on the
	 * query is ANDed onto the account criteria.
	 */
	private SelectQueryImpl addAccountSpecificCriteria(	int id, String tableName,String siteColumn,Long[] accountIds, SelectQueryImpl sq) throws Exception{
		String accMappingTable = "AccountSiteMapping";
		String accSiteColumn = "SITEID";
		String accMappingColumn = "SITEID";
		Criteria accCriteria = null;
		String[] joinCol1 = {siteColumn};
		String[] joinCol2 = {accSiteColumn};		
		if(siteColumn!=null){
			// Only the keys of the returned map, the site ids, are used as the IN list.
			Object[] siteArray = accUtil.getSitesForAccounts(accountIds,ServiceDeskUtil.getInstance().getUserId(),false).keySet().toArray();
			sq.addJoin(new Join(tableName, accMappingTable, joinCol1, joinCol2, Join.LEFT_JOIN));
			switch(id){
				case 2: accCriteria = new Criteria(Column.getColumn(accMappingTable,accMappingColumn),siteArray,QueryConstants.IN);
						sq.addSelectColumn(Column.getColumn(accMappingTable, "*"));
						break;	
				default: accCriteria = new Criteria(Column.getColumn(tableName,siteColumn),null,QueryConstants.EQUAL);
						accCriteria = accCriteria.or(new Criteria(Column.getColumn(accMappingTable,accMappingColumn),siteArray,QueryConstants.IN));
						sq.addSelectColumn(Column.getColumn(accMappingTable, "*"));
						break;	
			}
		}
		else if(id == 15){
			MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
			accCriteria = mspRequestTemplateUtil.getTemplateScopeCriteria(accountIds);
		}
		// Keeps the earlier filter, such as the catalog flag for templates, by combining it with
		// AND.
		Criteria sdpCriteria = sq.getCriteria();
		if(sdpCriteria!=null){
			accCriteria = accCriteria.and(sdpCriteria);
		}
		sq.setCriteria(accCriteria);
		return sq;
	}
	
	/**
	 * Lists user groups whose account mapping has ISSUPERGROUP false, sorted by name, as {id,
	 * text} pairs with text "group name, account name". The inner join drops groups that have no
	 * mapping row.
	 */
	public JSONArray getUserGroupList() throws Exception{
		JSONArray ugArr = new JSONArray();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
		sq.addJoin(new Join("UserGroups", "UserGroupsAccMapping", new String[] { "ID" }, new String[] { "USERGROUPID" }, Join.INNER_JOIN));
		Criteria cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), false, QueryConstants.EQUAL);
		sq.setCriteria(cri);
		sq.addSelectColumn(Column.getColumn("UserGroups","ID"));
		sq.addSelectColumn(Column.getColumn("UserGroups","NAME"));
		sq.addSelectColumn(Column.getColumn("UserGroupsAccMapping","*"));
		SortColumn asc = new SortColumn(Column.getColumn("UserGroups","NAME"), true);
		sq.addSortColumn(asc);
		DataObject ugDo = DataAccessUtil.getInstance().get(sq);
		Iterator itr = ugDo.getRows("UserGroups");
		while(itr.hasNext()){
			Row ugRow = (Row)itr.next();
			// The matching mapping row is read from the same DataObject, and its ACCOUNTID gives
			// the account name for the label.
			Row accRow = ugDo.getRow("UserGroupsAccMapping",ugRow);
			String accName = AccountUtil.getInstance().getAccountName((Long)accRow.get("ACCOUNTID"));
			JSONObject ugObj = new JSONObject();
			ugObj.put("id",(Long)ugRow.get("ID"));
			ugObj.put("text",(String)ugRow.get("NAME")+", "+accName);
			ugArr.put(ugObj);
		}
		return ugArr;
	}
		
	/**
	 * Extends the base work-order query with the work order's account mapping (left join) and
	 * account definition (inner join), and selects every column of both.
	 */
	@Override
	public SelectQuery getSurveyWOSelectQuery(Long ticketID) throws Exception {
		SelectQuery woQuery = super.getSurveyWOSelectQuery(ticketID);
		Join join1 = new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
		Join join2 = new Join("WorkOrderAccountMapping", "AccountDefinition", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN);
		woQuery.addJoin(join1);
		woQuery.addJoin(join2);
		woQuery.addSelectColumn(new Column("WorkOrderAccountMapping", "*"));
		woQuery.addSelectColumn(new Column("AccountDefinition", "*"));
		return woQuery;
	}
	
	/**
	 * A thread-local account id other than 0 limits the list to that account's surveys plus
	 * all-accounts surveys; 0 defers to the superclass.
	 */
	@Override
	public DataObject getDOForFilteredSurveyList() throws Exception{
		Long accID = MSPThreadLocal.getAccountId();
		if(accID!=0L){
			return getSurveysForAccount(accID);
		}
		return super.getDOForFilteredSurveyList();
	}
	
	/**
	 * Uses the work order's account when it has one; a null account falls back to the superclass.
	 */
	@Override
	public DataObject getMatchingSurveyDOForNew(Long woID) throws Exception{
		Long accID = mspUtil.getWOAccountId(woID);
		if(accID!=null){
			return getSurveysForAccount(accID);
		}
		return super.getMatchingSurveyDOForNew(woID);
	}
	
	/**
	 * Matches surveys mapped to accID or flagged ALL_ACCOUNTS. The SurveyAccMapping column is
	 * available because of the left join added in getSurveySelectQuery.
	 */
	private DataObject getSurveysForAccount(Long accID) throws Exception{
		SelectQuery query = getSurveySelectQuery();
		Criteria crit = new Criteria(Column.getColumn("Survey_Main", "ALL_ACCOUNTS"),true,QueryConstants.EQUAL);
		Criteria accCrit = new Criteria(Column.getColumn("SurveyAccMapping", "ACCOUNTID"),accID,QueryConstants.EQUAL);
		accCrit = accCrit.or(crit);
		query.setCriteria(accCrit);
		return DataAccessUtil.getInstance().get(query);
	}
	
	/**
	 * All-accounts surveys keep the base criteria. For mode 2 the criteria is further limited to
	 * work orders whose SITEID belongs to one of the survey's accounts. That limit is ANDed with
	 * the base criteria, or used alone when the base is null. Other modes return the base criteria
	 * unchanged.
	 */
	@Override
	public Criteria getCountCritForSurvey(Criteria surveyCrit, Row sRow, boolean isServiceSurvey, Long requesterID, Long ownerID) throws Exception{
		Criteria sdpCrit = super.getCountCritForSurvey(surveyCrit, sRow, isServiceSurvey, requesterID, ownerID);
		int mode = (Integer)sRow.get("SURVEYMODE");
		Long surveyID = (Long)sRow.get("SURVEYID");
		ArrayList<Long> surveyAccounts = null;
		surveyAccounts = mspUtil.getAccountsForItem("Survey_Main","SURVEYID","ALL_ACCOUNTS",String.valueOf(surveyID),"SurveyAccMapping","SURVEYID","ACCOUNTID");
		// A null entry marks an all-accounts survey; remove(null) both tests for it and deletes
		// it, so afterwards the list holds only real account ids.
		if(surveyAccounts.remove(null)){
			return sdpCrit;
		}
		if(mode == 2){
			Object[] siteArray = accUtil.getSitesForAccounts(surveyAccounts.toArray(new Long[surveyAccounts.size()]),ServiceDeskUtil.getInstance().getUserId(),false).keySet().toArray();
			Criteria mspCrit = new Criteria(Column.getColumn("WorkOrder", "SITEID"),siteArray,QueryConstants.IN);
			if(sdpCrit != null){
				sdpCrit = sdpCrit.and(mspCrit);
			}
			else{
				sdpCrit = mspCrit;
			}
		}
		return sdpCrit;
	}
	
	/**
	 * Counts for mode 2 are not recorded in the shared map; every other mode goes to the
	 * superclass.
	 */
	@Override
	public void updateSurveyCountMap(Long surveyID,Long userID, Long startTime,AtomicLong count, int mode){
		if(mode != 2){
			super.updateSurveyCountMap(surveyID, userID, startTime, count, mode);
		}	
	}
	
	/**
	 * All-accounts surveys keep the base query. With a positive queryID, the saved query's
	 * criteria value is read as user group ids. Survey accounts that already have one of those
	 * groups are dropped, and requesters with an email id in the remaining accounts are ORed into
	 * the base criteria. Without a saved query, requesters are ANDed to the survey's accounts.
	 */
	@Override
	public SelectQuery getPeriodicUserList(Long queryID,Long surveyID) throws Exception{
		SelectQuery sq = super.getPeriodicUserList(queryID,surveyID);
		ArrayList<Long> surveyAccounts = null;
		surveyAccounts = mspUtil.getAccountsForItem("Survey_Main","SURVEYID","ALL_ACCOUNTS",String.valueOf(surveyID),"SurveyAccMapping","SURVEYID","ACCOUNTID");
		if(surveyAccounts.remove(null)){ //A null entry means the survey applies to all accounts.
			return sq;
		}
		Criteria sdpCrit = sq.getCriteria();
		if(queryID > 0){
			SelectQuery query = QueryUtil.getSelectQuery(queryID);
			Criteria crit = query.getCriteria();
			// The saved query's top-level criteria value must be a Long array of group ids, or
			// this cast throws.
			Object obj = crit.getValue();
			Long[] ids = (Long[]) obj;
			Map ugAccMap = MSPUserGroupUtil.getInstance().getAccountUsergroupsMap(surveyAccounts.toArray(new Long[surveyAccounts.size()]));
			// If none of the survey's accounts has user groups, the base criteria is kept as is.
			if(!ugAccMap.isEmpty()){
				Iterator iter = surveyAccounts.iterator();
				while(iter.hasNext()){
					Long accID = (Long)iter.next();
					if(ugAccMap.containsKey(accID)){
						ArrayList ugList = (ArrayList)ugAccMap.get(accID);
						List<Long> groupIds = new LinkedList<Long>(Arrays.asList(ids));
						// For example, with ids {5, 9}, account 3 mapped to groups [9, 12] shares
						// 9 and is removed. Account 4 mapped to [7] stays and is added through the
						// account criteria.
						groupIds.retainAll(ugList);
						if(!groupIds.isEmpty()){
							iter.remove();
						}
					}
				}
				if(!surveyAccounts.isEmpty()){
					Criteria mspCrit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),surveyAccounts.toArray(),QueryConstants.IN);
					Criteria emailCrit = new Criteria(new Column("AaaContactInfo", "EMAILID"),null,QueryConstants.NOT_EQUAL);
					mspCrit = mspCrit.and(emailCrit);
					sdpCrit = sdpCrit.or(mspCrit);
				}
			}
		}
		else{
			Criteria mspCrit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),surveyAccounts.toArray(),QueryConstants.IN);
			sdpCrit = sdpCrit.and(mspCrit);
		}
		sq.setCriteria(sdpCrit);
		return sq;
	}
	
	/**
	 * The account is taken from the work order when woID is given, else from the requester. With
	 * an account the base is the account-based URL; without one it is scheme plus SD web URL.
	 * Login-required surveys append "/SurveyDetails.do", others "/sd/SurveyDetails.sd".
	 */
	@Override
	public String getSurveyWebUrl(Long woID, Long requesterID) throws Exception
	{
		Long accountID = null;
		if(woID!=null) {
			accountID = mspUtil.getWOAccountId(woID);
		} else if (requesterID != null) {
			accountID = accUtil.getRequesterAccount(requesterID);
		}
		boolean isSurveyLogin = this.isLoginRequiredForSurvey();
		String surveyUrl = (accountID!=null)
				? accUtil.getAccountBasedUrlForAccountID(accountID, isSurveyLogin)
				: sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() ;
		surveyUrl += isSurveyLogin ? "/SurveyDetails.do" : "/sd/SurveyDetails.sd";
		return surveyUrl;
	}
	
	/**
	 * Reads the flag from the cache under LOGINSURVEYMODE, tied to the GlobalConfig table. On a
	 * miss it loads the Survey/RequiresLogin global config value and caches it for later calls.
	 */
	@Override
	public boolean isLoginRequiredForSurvey() throws Exception {
		List tableName = new ArrayList(1);
        tableName.add("GlobalConfig");
        Boolean isLoginRequiredForSurvey = (Boolean) CacheManager.getCacheRepository().getFromCache("LOGINSURVEYMODE", tableName, false);
        if(isLoginRequiredForSurvey==null){
        	isLoginRequiredForSurvey = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Survey", "RequiresLogin");
        	CacheManager.getCacheRepository().addToCache("LOGINSURVEYMODE",isLoginRequiredForSurvey, tableName);	
        }
        return isLoginRequiredForSurvey;
	}
		
	/**
	 * Same thread-local rule as the survey list: a non-zero account id scopes the queues to that
	 * account, and 0 defers to the superclass.
	 */
	@Override
	public JSONArray getAllQueue()throws Exception{
		Long accID = MSPThreadLocal.getAccountId();
		if(accID!=0L){
			Long[] accArray = {accID};
			return getSurveyFilterQueues(accArray);
		}
		return super.getAllQueue();
	}
	
	/**
	 * Returns non-deleted queues that either have no site or whose site maps to one of the
	 * accounts; with a null array only site-less queues qualify. Names are "QUEUENAME(site)" or
	 * "QUEUENAME(Default Settings)", with no space before the parenthesis, unlike
	 * getCriteriaValues.
	 */
	public JSONArray getSurveyFilterQueues(Long[] accArray) throws Exception{
		JSONArray queueArr = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		query.addJoin(new Join("QueueDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
		Criteria activeCrit = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		Criteria accCriteria =  new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL);
		if(accArray!=null){
			accCriteria = accCriteria.or(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accArray, QueryConstants.IN));
		}
		activeCrit = activeCrit.and(accCriteria);
		query.setCriteria(activeCrit);
		query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		Iterator it = dObj.getRows("QueueDefinition");
		Map siteIdVsName = ServiceDeskUtil.getInstance().getAllSite();
		while(it.hasNext()){
			Row queueRow = (Row)it.next();
			JSONObject quObj = new JSONObject();
			Long queueID = (Long)queueRow.get("QUEUEID");
			Long siteID = (Long)queueRow.get("SITEID");
			quObj.put("id",queueID);
			String queueName = "";
			if(siteID != null){
				String siteName = (String)siteIdVsName.get(siteID);
				quObj.put("name",(String)queueRow.get("QUEUENAME")+"("+siteName+")");
			}
			else{
				quObj.put("name",(String)queueRow.get("QUEUENAME")+"(Default Settings)");
			}
			queueArr.put(quObj);
		}
		return queueArr;
	}
	
	 /** Method to check whether a dataObject row have a criteria */
    @Override
    public boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception
    {
    	// Only a leaf criteria, with no left or right part, on AccountDefinition.POCID with a null
    	// value is answered by MSPWorkOrderUtil's requester point-of-contact check. Compound
    	// criteria and every other case go to the superclass.
    	Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        if(lc == null && rc == null )
        {
                Object value = criteria.getValue();
                String columnName = criteria.getColumn().getColumnName();
                if(value == null && tableName.equals("AccountDefinition") && columnName.equals("POCID")){
                	return MSPWorkOrderUtil.getInstance().isRequesterPOC(dataObject, criteria);
                }
        }
        return super.isTableRowPresentForCriteria(dataObject, criteria, tableName);
    }
    
    /**
     * POCID conditions render as the point-of-contact label, then the sdp.criteria.1 text for
     * EQUAL or sdp.criteria.2 for any other comparator, then the yes label. Other columns use the
     * superclass text.
     */
    @Override
    public StringBuilder criteriaToString(Criteria crit) throws Exception{
        String columnName = crit.getColumn().getColumnName();
        if (!columnName.equals("POCID")){
			return super.criteriaToString(crit);
		}		
        StringBuilder critString = new StringBuilder();
        critString.append(bnd.getString("sdp.msp.account.pointofcontact"));
        int comp = crit.getComparator();
        if (comp == QueryConstants.EQUAL) {
			critString.append(" " + bnd.getString("sdp.criteria.1") + " ");
		}
		else {
			critString.append(" " + bnd.getString("sdp.criteria.2") + " ");
		}
		critString.append(bnd.getString("sdp.admin.settings.yes"));
		return critString;
	}
	
	/**
	 * Appends criterion 200 with its single yes option to the superclass list.
	 */
	@Override
	public JSONArray getAllCriteriaValues() throws Exception{
		JSONArray critValuesArray = super.getAllCriteriaValues();		
		JSONObject thisCriteria = new JSONObject();
		thisCriteria.put("criteria", 200);
		thisCriteria.put("values",getCriteriaValues(200,-1));
		critValuesArray.put(thisCriteria);
		return critValuesArray;		
	}
	
	/**
	 * A POCID criteria becomes column "200" with criteriaVal ["1"], and criteria "1" for EQUAL or
	 * "2" for NOT_EQUAL. For any other comparator condVal stays null, and JSONObject.put with null
	 * removes the key, so "criteria" is absent.
	 */
	@Override
	public JSONObject getCriteriaJsonObject(Criteria crit,String comp) throws Exception{
		String columnName = crit.getColumn().getColumnName();
		if (!columnName.equals("POCID")){
			return super.getCriteriaJsonObject(crit,comp);
		}
		int compVal = crit.getComparator();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("operator", comp);
		jsonObj.put("column", String.valueOf(200));
		String condVal = null;
		if(compVal == QueryConstants.EQUAL){
			condVal = "1";
		}
		else if(compVal == QueryConstants.NOT_EQUAL){
			condVal = "2";
		}
		jsonObj.put("criteria",condVal);
		JSONArray finalVal = new JSONArray();
		finalVal.put("1");
		jsonObj.put("criteriaVal", finalVal);
		return jsonObj;
	}
	
	/**
	 * Returns true only when the requester e-mail notification content for the work order's
	 * account contains "SurveyContent" and that notification is enabled for the ticket.
	 */
	public boolean checkifSurveySentinReqCloseNotify(Long ticketID)throws Exception {
		
		MSPDeskUtilStub mspDeskUtil = MSPFactory.getMSPDeskUtil();
		Long woAccountID = mspDeskUtil.getWOAccountId(ticketID);
		if(mspDeskUtil.getNotificationContent("RequesterInfo_E-Mail", Column.getColumn("NotificationContent", "CONTENT"), woAccountID).contains("SurveyContent")) {
			if(WorkOrderUtil.getInstance().checkNotifyEnabled("RequesterInfo", "E-Mail", ticketID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returning null means the survey is shown normally. When login is required and there is no
	 * logged-in user, or the user differs from userID, a localized message is set and the request
	 * forwards to showSurvey.
	 */
	public ActionForward showSurveyBasedOnLogin(Long userID, HttpServletRequest request, ActionMapping mapping) throws Exception {
		if (isLoginRequiredForSurvey()) {
			Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
			if (loggedUserId == null) {
				request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.login"));
				return mapping.findForward("showSurvey");
			}
			else if(!loggedUserId.equals(userID)) {
				request.setAttribute("message", bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
				return mapping.findForward("showSurvey");
			}
		}
		return null;
	}

	/**
	 * Expects account_data with at least one entry, as validSurveyObject checks. An empty
	 * accountsList sets ALL_ACCOUNTS true on the base row. Otherwise ALL_ACCOUNTS is false and one
	 * mapping row is added per id, so "3#----#8" adds (idVal,3) and (idVal,8). Everything is
	 * written with one update.
	 */
	public Long handleAccountMappingEntries(Long idVal, String baseTable, String accountMappingTable, String idCol, String accountIdCol, JSONObject surveyObj) throws Exception {
		JSONArray accJSON = surveyObj.optJSONArray("account_data");
		String accString = accJSON.getJSONObject(0).optString("accountsList");
		// Fetches only the base table row for idVal. The new mapping rows are attached to this
		// same DataObject so that the single update writes both.
		DataObject surveyAccDO = ResourcesUtil.getInstance().get(baseTable, new Criteria(Column.getColumn(baseTable, idCol), idVal, QueryConstants.EQUAL));
		
		boolean isAllAccounts = accString==null || "".equals(accString);
		Row baseTableRow = surveyAccDO.getRow(baseTable);
		baseTableRow.set("ALL_ACCOUNTS", isAllAccounts);
		surveyAccDO.updateRow(baseTableRow);
		
		if (!isAllAccounts) {
			String[] accArray = accString.split("#----#");
			for (int i = 0; i < accArray.length; i++) {
				addAccountMappingInDO(surveyAccDO, accountMappingTable, idCol, accountIdCol, idVal, Long.parseLong(accArray[i]));
			}
		}

		ResourcesUtil.getInstance().update(surveyAccDO);
		return idVal;
	}
	
	/**
	 * Builds a row linking idVal to accountId in the given mapping table and adds it to the
	 * DataObject; nothing is stored until the caller's update.
	 */
	private void addAccountMappingInDO(DataObject surveyAccDO, String accountMappingTable, String idCol, String accountIdCol, Long idVal, Long accountId) throws DataAccessException {
		Row surveyAccMappingRow = new Row(accountMappingTable);
		surveyAccMappingRow.set(idCol, idVal);
		surveyAccMappingRow.set(accountIdCol, accountId);
		surveyAccDO.addRow(surveyAccMappingRow);
	}

}
