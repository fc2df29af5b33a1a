/*
 * Adds account awareness to the chat utility. It keeps a list of included or excluded accounts in
 * the Chat_Exclude_Accounts table, tags the settings lists of sites, groups and user groups with
 * their owning accounts, and narrows chat for requesters, first by site and then by account.
 * Saving runs through addChatSettings, which normalises the parameters before the parent stores
 * them, and through addExcludedDetails, which rewrites the account table. Reading runs through
 * buildChatSettingsObj and getExcludeAccountsList. A single instance comes from getInstance, and
 * the criterion returned by getChatCriteria, INCLUDE or EXCLUDE, decides how the site and account
 * lists are read.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPChatUtil extends ChatUtil{
	
	
	
	private  static Logger logger = Logger.getLogger(MSPChatUtil.class.getName());
    
	
	/**
	 * Protected so that a subclass named in the SDP_API_CHAT_UTIL setting can be created in its
	 * place.
	 */
	protected MSPChatUtil(){
		super();
	}
	
	// Lazily resolves the configured chat util class, falling back to this class
	private static class ObjectHolder {
		public static MSPChatUtil instance; 
		static {
			try {
				 ServiceDeskUtil.getInstance();
		        // The cast needs the configured class to extend MSPChatUtil. If this line or the
		        // lookup throws, the exception is logged and instance stays null, so getInstance
		        // returns null.
		        instance = (MSPChatUtil)ServiceDeskUtil.getUtilClassInstance("SDP_API_CHAT_UTIL",null);
		        if (instance==null){
		     		   instance = new MSPChatUtil();
		        }
		    }
			catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPChatUtil:", e);
			}		
		}
	}

	public static MSPChatUtil getInstance(){
		return ObjectHolder.instance;
	}
	
	/**
	 * Adds the account exclusion table to the parent's table list, so the parent's handling of
	 * that list also covers it.
	 */
	protected ArrayList getTablesList() {
    	ArrayList tablesList =  super.getTablesList();
    	tablesList.add("Chat_Exclude_Accounts");
    	return tablesList;
    }
	
	/**
	 * Builds on the parent's settings object. It attaches the stored accounts with their names and
	 * fills in names for user groups that arrive with only an id. Any exception is printed, and
	 * the object is returned as far as it was built.
	 */
	protected JSONObject buildChatSettingsObj() {
		JSONObject chatSettingsObj = super.buildChatSettingsObj();
		try{
			JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
			JSONArray accountArray = new JSONArray();
			SelectQueryImpl sql_accounts = new SelectQueryImpl(Table.getTable("Chat_Exclude_Accounts"));
			sql_accounts.addSelectColumn(Column.getColumn("Chat_Exclude_Accounts","ACCOUNTID"));
			sql_accounts.addSelectColumn(Column.getColumn("Chat_Exclude_Accounts","ID"));
			DataObject accountObject = ResourcesUtil.getInstance().get(sql_accounts);
			if(accountObject.containsTable("Chat_Exclude_Accounts")) {
				Map accountTable = AccountUtil.getInstance().getAllAccounts_ReadOnly();
				 Iterator accounts_iter = accountObject.getRows("Chat_Exclude_Accounts");
				 while(accounts_iter.hasNext()) {
					 Row row = (Row) accounts_iter.next();
					 Long accountId = (Long)row.get("ACCOUNTID");
					 JSONObject accountObj = new JSONObject();
					 accountObj.put("id",accountId);
					 // If the id is missing from the account map, get returns null, and org.json's
					 // put with a null value leaves "name" out, so that entry carries only "id".
					 accountObj.put("name",accountTable.get(accountId));
					 accountArray.put(accountObj);
				 }
			}
			chatObj.put("EXCLUDE_INCLUDE_ACCOUNTS",accountArray);
			JSONArray userGroupArray;
			// Either key spelling is accepted. If neither key is present, getJSONArray throws and
			// the catch below ends the enrichment.
			if(chatObj.has("EXCLUDE_INCLUDE_USER_GROUPS")){
				userGroupArray  = chatObj.getJSONArray("EXCLUDE_INCLUDE_USER_GROUPS");
			}else{
				userGroupArray  = chatObj.getJSONArray("exclude_include_user_groups");
			}
			int len = userGroupArray.length();
			
			ArrayList userGroupIdList = new ArrayList();
			// First pass: collects the ids of groups without a name, so that one IN-style query
			// can fetch every missing name.
			for(int i = 0; i < len; i++){
				JSONObject userGroupJson  = userGroupArray.getJSONObject(i);
				Long userGroupId = userGroupJson.getLong("id");
				if(!userGroupJson.has("name")){
					userGroupIdList.add(userGroupId);
				}
			}
			DataObject dobj = null;
			// dobj is queried only when some group lacks a name, and the second loop reads dobj
			// only for those same groups, so it never reaches dobj while it is still null.
			if(!userGroupIdList.isEmpty()){
				SelectQueryImpl sql_user_group = new SelectQueryImpl(Table.getTable("UserGroups"));
				sql_user_group.addSelectColumn(Column.getColumn("UserGroups","ID"));
				sql_user_group.addSelectColumn(Column.getColumn("UserGroups","NAME"));
				Criteria crit = new Criteria(Column.getColumn("UserGroups","ID"), userGroupIdList.toArray(), 8);
				sql_user_group.setCriteria(crit);
				 dobj = DataAccessUtil.getInstance().get(sql_user_group);
			}
			// Second pass: looks up each unnamed group in the fetched rows and writes its NAME
			// back into the same JSON object, which changes the array in place. For example,
			// [{"id":3}] becomes [{"id":3,"name":<NAME of row 3>}].
			for(int i = 0; i < len; i++){
				JSONObject userGroupJson  = userGroupArray.getJSONObject(i);
				Long userGroupId = userGroupJson.getLong("id");
				if(!userGroupJson.has("name")){
					Criteria crit = new Criteria(Column.getColumn("UserGroups","ID"), userGroupId, 0);
					Row userGroupRows = dobj.getRow("UserGroups",crit);
					String name = (String)userGroupRows.get("NAME");
					userGroupJson.put("name", name);
				}
			}
			chatSettingsObj.put("chat_settings",chatObj);
		}catch(Exception e){
			e.printStackTrace();
		}
		return chatSettingsObj;
	}
	
	protected HashMap getAllQueueMap() throws Exception{
		
		// Copied into a new HashMap because this override must return a HashMap, while the account
		// utility returns a plain Map.
		HashMap  hm= new HashMap(MSPDeskUtil.getInstance().getQueueListForAccounts(null));
		return hm;
	}
	protected Map getAllSiteMap() throws Exception{
		return AccountUtil.getInstance().getSiteAccountList(null, true, null, null,true);
	}
	
	/**
	 * After the parent stores its details, this rewrites the account table from every
	 * EXCLUDE_INCLUDE_ACCOUNTS entry in inputData, walking from the last entry to the first.
	 */
	protected JSONObject addExcludedDetails(JSONArray inputData, DataObject dataObject) throws Exception{
		JSONObject returnObj = super.addExcludedDetails(inputData, dataObject);
		
		int len=inputData.length()-1;
		for(int it = len; it>-1; it--){
			if("EXCLUDE_INCLUDE_ACCOUNTS".equals(inputData.getJSONObject(it).getString("parameter"))){
				// The table is cleared before any check, so an empty or fully invalid list leaves
				// no stored accounts.
				deleteTableRows("Chat_Exclude_Accounts","ACCOUNTID");
				// "value" holds a JSON array serialised as a string, for example
				// "[{\"id\":5},{\"id\":9}]".
				JSONArray accountArray = new JSONArray(inputData.getJSONObject(it).getString("value"));
				int size = accountArray.length();
				ArrayList exclude_account_list = new ArrayList();
				if(size > 0){
					Map allAccounts = AccountUtil.getInstance().getAllAccounts_ReadOnly();
					JSONArray newAccountArray = new JSONArray();
					for(int i = 0; i < size; i++){
						 JSONObject obj = accountArray.getJSONObject(i);
						 Long id = obj.getLong("id");
						 // Ids that are not among the known accounts are dropped. With the value
						 // above and only account 5 known, one row for 5 is added and "accounts"
						 // is set to [5]. If no id is valid, no "accounts" key is added.
						 if(allAccounts.containsKey(id)){
							 newAccountArray.put(id);
							 exclude_account_list.add(id);
						 }
					}
					size = newAccountArray.length();
					if(size > 0){
						addTableRows("Chat_Exclude_Accounts", "ACCOUNTID",newAccountArray ,size);
						returnObj.put("accounts",newAccountArray);
					}
				}
			}
		}
		return returnObj;
	}
	
	/**
	 * Non-requesters get the parent's answer unchanged. For requesters, the site check runs next
	 * and its result replaces the parent's. In EXCLUDE mode it runs only when the parent already
	 * allowed chat; in any other mode it always runs. The account check then runs only if chat is
	 * still enabled.
	 */
	public synchronized boolean isChatEnabled(Long userId, String userType) throws Exception{
		boolean isChatEnabled = super.isChatEnabled(userId, userType);
		if("Requester".equals(userType))
		{
			String crit = getChatCriteria();
			boolean isUGEnabled4Chat = true;
			if("EXCLUDE".equals(crit)){
				isUGEnabled4Chat = isChatEnabled;
			}
			if(isUGEnabled4Chat){
				ArrayList excludeOrIncludeSitesList = getExcludeOrIncludeSitesList();
				Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
				isChatEnabled = isChatEnabledForSite(excludeOrIncludeSitesList, userId, siteId);
				
			}
		}
		if(isChatEnabled && "Requester".equals(userType))
		{
			Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
			// Both null and -1 skip the account check, so the result so far stands.
			if(accountId!=null && accountId!=-1L)
			{
				isChatEnabled = isChatEnabledForTheAccount(accountId);
			}
		}
		return isChatEnabled;
	}
	
	/**
	 * An empty site list enables chat. Otherwise the requester's account sites decide. If none of
	 * them is listed, chat is enabled. If any is listed, chat is enabled when the user's own site
	 * is listed or the mode is EXCLUDE. Finally, EXCLUDE with the user's site listed disables it.
	 */
	public boolean isChatEnabledForSite(ArrayList excludeOrIncludeSitesList, Long userId, Long siteId) throws Exception{
		String crit = getChatCriteria();
		boolean isEnabled = false;
		if(!excludeOrIncludeSitesList.isEmpty() || excludeOrIncludeSitesList.contains(siteId)){
			Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
			Map accountSiteMap = AccountUtil.getInstance().getAccountSiteMap(new Long[] {accountId}, null, 0);
			ArrayList sitesList = new ArrayList();
			if(accountSiteMap != null){
				sitesList = (ArrayList)accountSiteMap.get(accountId);
			}
			int siteLen = sitesList.size();
			boolean hasNoSiteSelected = true;
			boolean hasOtherSiteOfACSelected = false ;
			boolean hasUserSiteSelected = excludeOrIncludeSitesList.contains(siteId);
			// Stops at the first listed account site. Example: list [10], account sites [10,11],
			// user site 11. In EXCLUDE mode this gives true. In INCLUDE mode it gives false. With
			// user site 10 in EXCLUDE mode, the final check gives false.
			for(int i = 0; i < siteLen; i++){
				Long acSiteId = (Long) sitesList.get(i);
				if(excludeOrIncludeSitesList.contains(acSiteId)){
					hasNoSiteSelected = false;
					hasOtherSiteOfACSelected = true;
					break;
				}
			}
			if(hasNoSiteSelected){
				isEnabled = true;
			}
			if(hasOtherSiteOfACSelected){
				if(excludeOrIncludeSitesList.contains(siteId)){
					isEnabled = true;
				}
				if(!excludeOrIncludeSitesList.contains(siteId) && "EXCLUDE".equals(crit)){
					isEnabled = true;
				}
			}
			if(hasUserSiteSelected && "EXCLUDE".equals(crit)){
				isEnabled = false;
			}
		}else{
			isEnabled = true;
		}
		return isEnabled;
	}
	
	/**
	 * Null accountId gives true. In INCLUDE mode an empty list also gives true, a listed account
	 * gives true and an unlisted one gives false. In any other mode a listed account gives false
	 * and an unlisted one gives true.
	 */
	public synchronized boolean isChatEnabledForTheAccount(Long accountId)  throws Exception{
		boolean inList = false;
		if(accountId!=null)
		{
			ArrayList exclude_accountslist = getExcludeAccountsList();
			String crit = getChatCriteria();
			
			if(exclude_accountslist.contains(accountId))
			{
				inList = true;
			}
			else if("INCLUDE".equals(crit))
			{
				if(exclude_accountslist.isEmpty()){
					return true;
				}
				if(exclude_accountslist.contains(accountId)){
					return true;
				}
			}
			if("INCLUDE".equals(crit))
			{
				return inList;
			}else{
				return !inList;
			}
		}
		return true;
	}
	
	/**
	 * Reads the ids under chat_settings.EXCLUDE_INCLUDE_ACCOUNTS from the parent's settings
	 * object. If that key is absent, the list is empty, which the INCLUDE branch of
	 * isChatEnabledForTheAccount treats as allowing every account.
	 */
	private ArrayList getExcludeAccountsList()throws Exception
	{
		ArrayList accountsList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("EXCLUDE_INCLUDE_ACCOUNTS"))
		{
			JSONArray accountsArray = chatObj.getJSONArray("EXCLUDE_INCLUDE_ACCOUNTS");
			int len = accountsArray.length();
			for(int i = 0; i < len; i++)
			{
				JSONObject accountObj = accountsArray.getJSONObject(i);
				accountsList.add(Long.valueOf(accountObj.getLong("id")));
			}
		}
		return accountsList;
	}
	
	protected com.calvodex.sdpod.v3api.bean.WorkOrder getPropertiesForCreateRequest(Long chatId, Long userId) throws Exception {
		// The cast holds only when the parent builds its bean as an MSPWorkOrder, which is the
		// type getWOBean here creates.
		MSPWorkOrder woProps = (MSPWorkOrder)super.getPropertiesForCreateRequest(chatId, userId);
		String chat_requesterId = getChatRequesterID(chatId);
		if(chat_requesterId != null){
			Long accountId = null;
			// When sites are enabled, the account comes from the requester's site and the site is
			// also set on the request. Otherwise the account comes straight from the requester.
			// With no chat requester, the bean is returned without an account.
			if(ServiceDeskUtil.getInstance().isSiteEnabled()){
				Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(new Long(chat_requesterId));
				accountId = AccountUtil.getInstance().getAccountForSite(siteId);
				woProps.setSiteID(siteId);
			}else{
				accountId = AccountUtil.getInstance().getRequesterAccount(new Long(chat_requesterId));
			}
			woProps.setAccountID(accountId);
		}
		return woProps;
	}
	
	public com.calvodex.sdpod.v3api.bean.WorkOrder getWOBean() throws Exception {
		com.calvodex.sdpod.v3api.bean.WorkOrder woBean = new MSPWorkOrder();
		return woBean;
	}
	
	protected ArrayList getModifiedTechList(Long chatID) throws Exception{
		
		// Under the SCP license the parent's list is used unchanged.
		if(ServiceDeskUtil.isSCPLicense()) return 	super.getModifiedTechList(chatID);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The chat row is found by the entity id of the current API request, and its SITEID gives
		// the account whose technicians are eligible.
		Long siteId = (Long)DBUtilities.getInstance().getResultObject("Chat", new Criteria(Column.getColumn("Chat", "ID"), apiRequest.entityId,0), "SITEID");
		ArrayList accountTechList = new ArrayList();
		ArrayList techList = NotificationUtil.getInstance().getLoggedInTechinicans();
		Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		List<Long> accountTechIds = AccountUtil.getInstance().getAccountTechIds(new Long [] {accountId}, null);	
		for (Long techId : accountTechIds)
		{
			// The logged-in list holds ids as strings, so each technician id is compared in string
			// form. The result keeps only account technicians who are logged in.
			if (techList.contains(techId.toString()))
			{
				accountTechList.add(techId.toString());
			}
		}
		return accountTechList;
	}
	
	public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception {
		
		JSONObject chatAttrJson = new JSONObject();
		// Defaults are set before the input is read, so an input parameter of the same name
		// overrides them.
		if(!FeatureConfigurator.IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT){
			chatAttrJson.put("CHAT_INC_EXC_CRIT", "EXCLUDE");
		}
		if(!FeatureConfigurator.IS_USER_GROUPS_ENABLED_IN_CHAT){
			chatAttrJson.put("EXCLUDE_INCLUDE_USER_GROUPS", new JSONArray());
		}
		int len = inputData.length();
		for(int i = 0 ;i < len; i++){
			JSONObject attrJson = inputData.getJSONObject(i);
			String paramName = attrJson.getString("parameter");
			String paramValStr = attrJson.getString("value");
			// User group values from the input are always replaced by an empty array. The
			// criterion is kept as a plain string, and every other parameter is parsed as a JSON
			// array.
			if(!paramName.equals("EXCLUDE_INCLUDE_USER_GROUPS")){
				if(!paramName.equals("CHAT_INC_EXC_CRIT")){
					JSONArray paramVal =  new JSONArray(paramValStr);
					chatAttrJson.put(paramName, paramVal);
				}else{
					chatAttrJson.put(paramName,paramValStr);
				}
			}else{
				JSONArray paramVal =  new JSONArray();
				chatAttrJson.put(paramName, paramVal);
			}
		}
		// In INCLUDE mode, each included account whose user groups include none of the listed ones
		// gets its super group added to the user group list. For example, accounts [7] with no
		// listed groups end with user groups [{"id":<super group of 7>}].
		if(chatAttrJson.getString("CHAT_INC_EXC_CRIT" ).equals("INCLUDE")){
			JSONArray accountArray = chatAttrJson.getJSONArray("EXCLUDE_INCLUDE_ACCOUNTS");
			len = accountArray.length();
			JSONArray userGroupArray = new JSONArray();
			if(chatAttrJson.has("EXCLUDE_INCLUDE_USER_GROUPS")){
				userGroupArray = chatAttrJson.getJSONArray("EXCLUDE_INCLUDE_USER_GROUPS");
			}
			chatAttrJson.put("EXCLUDE_INCLUDE_USER_GROUPS", userGroupArray);
			ArrayList ugIdList= new ArrayList();
			int ugLen = userGroupArray.length();
			for(int i = 0;i < ugLen; i++){
				JSONObject ugJson = userGroupArray.getJSONObject(i);
				Long ugId = ugJson.getLong("id");
				ugIdList.add(ugId);
			}
			boolean hasOtherUGOfACSelected = false;
			for(int i = 0;i < len; i++){
				JSONObject acObj = accountArray.getJSONObject(i);
				Long accountId= acObj.getLong("id");
				Map ugACMap = MSPUserGroupUtil.getInstance().getAccountUsergroupsMap(new Long[]{accountId});
				if(ugACMap != null){
					ArrayList ugList = (ArrayList)ugACMap.get(accountId);
					if(ugList!=null){
						int acUGLen = ugList.size();
						for(int j=0; j< acUGLen; j++){
							Long ugId = (Long)ugList.get(j);
							if(ugIdList.contains(ugId)){
								hasOtherUGOfACSelected = true;
								break;
							}
						}
					}
					if(!hasOtherUGOfACSelected){
						Long acSuperUGId = MSPUserGroupUtil.getInstance().getSuperGroup(accountId);

						JSONObject  json = new JSONObject();
						json.put("id",acSuperUGId);
						userGroupArray.put(json);
					}
				}
			}
		}
		// Turns the merged map back into the parameter/value form the parent expects, with every
		// value serialised to a string.
		JSONArray modifiedData = new JSONArray();
		Iterator attrKeys = chatAttrJson.keys();
		while(attrKeys.hasNext()){
			String key = (String)attrKeys.next();
			JSONObject attrJson = new JSONObject();
			attrJson.put("parameter", key);
			attrJson.put("value", chatAttrJson.get(key).toString());
			modifiedData.put(attrJson);
		}
		return super.addChatSettings(modifiedData, userId);
	}
	
	/**
	 * Returns the stored accounts, each with id and name. An id missing from the account map
	 * yields an object with only "id".
	 */
	public JSONArray getChatSettingsAccounts() throws Exception{
		JSONArray accountArray = new JSONArray();
		SelectQueryImpl sql_accounts = new SelectQueryImpl(Table.getTable("Chat_Exclude_Accounts"));
		sql_accounts.addSelectColumn(Column.getColumn("Chat_Exclude_Accounts","ACCOUNTID"));
		sql_accounts.addSelectColumn(Column.getColumn("Chat_Exclude_Accounts","ID"));
		DataObject accountObject = ResourcesUtil.getInstance().get(sql_accounts);
		if(accountObject.containsTable("Chat_Exclude_Accounts")) {
			Map accountTable = AccountUtil.getInstance().getAllAccounts_ReadOnly();
			Iterator accounts_iter = accountObject.getRows("Chat_Exclude_Accounts");
			while(accounts_iter.hasNext()) {
				Row row = (Row) accounts_iter.next();
				Long accountId = (Long)row.get("ACCOUNTID");
				JSONObject accountObj = new JSONObject();
				accountObj.put("id",accountId);
				accountObj.put("name",accountTable.get(accountId));
				accountArray.put(accountObj);
			}
		}
		return accountArray;
	}
	
	/**
	 * Entries without an "account" key get the name "<account name> » <site name>", for example
	 * "A1 » North", plus an account object with the id. On an exception, the array is returned
	 * with the entries processed so far.
	 */
	public JSONArray  getChatSettingsSites(String is_default_site_added){
		JSONArray sitesArray = super.getChatSettingsSites(is_default_site_added);
		try{
			Map<Long, Long> siteAccountMap = AccountUtil.getInstance().getSiteAccountMap();
			int len = sitesArray.length();
			for(int i = 0; i < len; i++){
				JSONObject siteJson = sitesArray.getJSONObject(i);
				if(!siteJson.has("account")){
					Long siteId = siteJson.getLong("id");
					String siteName = siteJson.getString("name");
					Long accountId = siteAccountMap.get(siteId);
					String accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
					siteName=accountName + " \u00bb " + siteName ;
					siteJson.put("name", siteName);
					siteJson.put("account", new JSONObject().put("id", accountId));
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return sitesArray;
	}
	
	public JSONArray  getChatSettingsGroups(){
		JSONArray groupArray = super.getChatSettingsGroups();
		try{
			Map<Long, Long> siteAccountMap = AccountUtil.getInstance().getSiteAccountMap();
			
			int len = groupArray.length();
			for(int i = 0; i < len; i++){
				JSONObject groupJson = groupArray.getJSONObject(i);
				Long groupId = groupJson.getLong("id");
				// The group name is always reloaded from the queue utility. Outside the SCP
				// license it becomes "<group>, <account>» <site>". Every entry gets its site's
				// account id.
				String groupName = QueueUtil.getInstance().getQueueName(groupId,null);
				Long siteId = groupJson.getJSONObject("site").getLong("id");
				Long accountId = siteAccountMap.get(siteId);
				if(!ServiceDeskUtil.isSCPLicense()){
					String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
					String accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
					groupName=groupName + ", " + accountName  + "\u00bb "+siteName;
				}
				groupJson.put("name",groupName);
				groupJson.put("account", new JSONObject().put("id", accountId));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return groupArray;
	}
	
	public JSONArray getChatSettingsUserGroups(){
		JSONArray userGroupArray = super.getChatSettingsUserGroups();
		try{
			int len = userGroupArray.length();
			for(int i = 0; i < len; i++){
				JSONObject uGroupJson = userGroupArray.getJSONObject(i);
				Long ugId = uGroupJson.getLong("id");
				// Tags each user group with the account that owns it, so the settings view can tie
				// groups to accounts.
				Long accountId = MSPUserGroupUtil.getInstance().getAccForUG(ugId); 
				uGroupJson.put("account", new JSONObject().put("id", accountId));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return userGroupArray;
	}
	
	protected JSONArray getOrgTypeAssociations(Long orgRoleId , Long entityId) throws Exception{
		// The passed entityId is ignored, and associations are always read for the MSP
		// organization.
		return super.getOrgTypeAssociations(orgRoleId , AccountUtil.getInstance().getMSPOrganization());
	}

	protected boolean isSupportedOrgRoleType(String entityType) {
		// Only ORG and GROUP entity types are supported.
		return "ORG".equals(entityType) || "GROUP".equals(entityType);
	}

	protected boolean isSupportedOrgRole(Long roleId) {
		// Role ids 1 and 2 are rejected. The comparison unboxes roleId, so a null value throws a
		// NullPointerException.
		return roleId != 1L && roleId != 2L;
	}
	
	protected void modifyDollarVars(HashMap dollarVars, Long userId, Long chatId, String field, JSONObject transferIds, String support_group) throws Exception
    {
        super.modifyDollarVars(dollarVars, userId, chatId, field, transferIds, support_group);
        // Fills ${account.name} only for the subject and content fields. A requester with no
        // account gets a single space, so the placeholder is still replaced.
        if("subject".equalsIgnoreCase(field) || "content".equalsIgnoreCase(field))
        {
            Long userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
            if(userAccount == null)
            {
                dollarVars.put("${account.name}", " ");
                return;
            }
            dollarVars.put("${account.name}", AccountUtil.getInstance().getAccountName(userAccount));
        }
    }
}
