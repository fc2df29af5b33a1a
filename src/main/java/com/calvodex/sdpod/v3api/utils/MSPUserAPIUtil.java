/*
 * Adds account-aware behaviour to the user and technician API on top of UserAPIUtil. Add, update
 * and delete hooks keep an account's POCID column in line with the SDPointOfContact role, and a
 * displaced point of contact is demoted to account manager. Bulk actions (approve, move to spam,
 * dissociate, associate as technician, block and unblock) run each user ID in its own transaction
 * and record a failure in that user's EntityMessages instead of stopping the batch. Authorization
 * and query-scoping hooks show or hide UNAPPROVED users depending on the ModifyUnapprovedRequester
 * role, and narrow results to the caller's account or sites. A cached technician-to-account list
 * backs the account association checks.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.UnapprovedUserUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPUserAPIUtil extends UserAPIUtil{
	
	private static Logger logger = Logger.getLogger(MSPUserAPIUtil.class.getName());
	
	private static MSPUserAPIUtil util = null;

	/**
	 * Lazy holder: the static block runs on the first getInstance call. It prefers the class
	 * registered under "USERAPI_UTIL", cast to this type, and constructs this class only when that
	 * lookup returns null. If the lookup or the cast throws, the error is logged and instance
	 * stays null.
	 */
	private static class ObjectHolder {
        public static MSPUserAPIUtil instance = null;
		static
        {
            try {
                // Gets ServiceDeskUtil's singleton before asking it for the registered util class.
                ServiceDeskUtil.getInstance();
                instance = (MSPUserAPIUtil)ServiceDeskUtil.getUtilClassInstance("USERAPI_UTIL", null);
                if(instance == null) {
                   instance = new MSPUserAPIUtil ();
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPUserAPIUtil:", e);
            }
        }
    }

    /**
     * Returns the holder's instance, which is null if the holder's static block failed.
     */
    public static MSPUserAPIUtil getInstance() {
        return MSPUserAPIUtil.ObjectHolder.instance;
    }
	
	/**
	 * With the MDH setup the user is removed through deleteOrganizationUserList with user
	 * validation skipped for the thread. Otherwise the parent delete runs first and the
	 * account-specific cleanup follows it.
	 */
	@Override
	public void deleteUser(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
		if(MDHSettings.getInstance().isMDHSetup()){
			// The previous flag value is kept so that it can be put back once the delete is done.
			Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
			MDHThreadLocal.setUserSkipValidation(true);
			
			Long techID = apiRequest.inputData.getCurrentEntityID();
			String complianceType = null;
			JSONObject anonymousUserNameMappingJSON = apiRequest.inputData.getInputJSON();
			// Any input JSON marks the delete as a "GDPR" one, and the same JSON is passed on as
			// the anonymous user name mapping. A request with no body gives a null compliance
			// type.
			if(anonymousUserNameMappingJSON != null && anonymousUserNameMappingJSON != JSONObject.NULL){
				complianceType = "GDPR";
			}
			
			// The pre-delete hook runs before the organization user list is deleted.
			UserUtil.getInstance().beforeDeleteUserFromApp(techID);
			deleteOrganizationUserList(techID, complianceType, anonymousUserNameMappingJSON, apiRequest, entity);
			// Puts back the validation flag that was read before the delete.
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
		else{
			super.deleteUser(dObj, apiRequest, entity);
			// Runs after the parent delete and uses the entity ID from the request, not the user
			// row in dObj.
			deleteUserBuildSpecificBehavior(dObj,apiRequest.inputData.getCurrentEntityID());
		}
	}
	
	/**
	 * Without the SCP license, removes the user's RequesterAccountMapping rows and clears POCID on
	 * the first AccountDefinition row returned with them. Unapproved-user cleanup runs in every
	 * case and depends on the SDUser STATUS held in dObj.
	 */
	public void deleteUserBuildSpecificBehavior(DataObject dObj, Long userID) throws Exception
	{
		//Delete Requester Account Mapping and clear the point of contact of the account
		if(!ServiceDeskUtil.isSCPLicense()){
			// The criterion is on RequesterAccountMapping.USERID only. Each branch below acts only
			// if its table came back in the result.
			DataObject reqAcMapDo = DBUtilities.getInstance().getRowsFromTables(Arrays.asList("AccountDefinition","RequesterAccountMapping"),new Criteria(Column.getColumn("RequesterAccountMapping","USERID"),userID,QueryConstants.EQUAL));
			if(reqAcMapDo.containsTable("RequesterAccountMapping")){
				Row row = reqAcMapDo.getFirstRow("RequesterAccountMapping");
				// The ID comes from the row found, so it equals userID because of the criterion
				// above.
				Long userId = (Long)row.getLong("USERID");
				Criteria delReqAccMapping = new Criteria(Column.getColumn("RequesterAccountMapping","USERID"),userId ,QueryConstants.EQUAL);
				ResourcesUtil.getInstance().delete(delReqAccMapping);
			}
			if(reqAcMapDo.containsTable("AccountDefinition")){
				Row row = reqAcMapDo.getFirstRow("AccountDefinition");
				// Only the first AccountDefinition row is changed. Its POCID is set to null and
				// the whole DataObject is written back.
				row.set("POCID",null); 
				reqAcMapDo.updateRow(row);
				ResourcesUtil.getInstance().update(reqAcMapDo);
				
			}
			
			
		}
	
		deleteDataForUnapprovedUser(dObj, userID);
	}
	
	/**
	 * moduleId holds a user ID. DynamicNotifications rows are keyed by the user's CI ID together
	 * with the module name, so the user ID is mapped to its CI ID first.
	 */
	private void deleteDynamicNotification(Long moduleId, String module) throws Exception{
		Long userCIId=CMDBUtil.getInstance().getCIIDForUser(moduleId);
		Criteria crit=new Criteria(Column.getColumn("DynamicNotifications","MODULEID"), userCIId,QueryConstants.EQUAL);
		crit=crit.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), module, QueryConstants.EQUAL));
	
		//Delete dynamic notifications
			ResourcesUtil.getInstance().delete(crit);
	}
	
	
	/**
	 * The parent call fills the inherited personalInfoAPIKeyList. "account" is then added, so an
	 * account reference is treated as personal data along with the parent's keys.
	 */
	@Override
	public Set<String> getPersonalInfoAPIKeyList(){
		
		super.getPersonalInfoAPIKeyList();
		if(!personalInfoAPIKeyList.contains("account")){
			personalInfoAPIKeyList.add("account");
		}
		
		return personalInfoAPIKeyList;
	}
	/**
	 * After the parent's add, a "user" entity whose associated_roles array is not empty may become
	 * its account's point of contact. Any existing POC is demoted first, and the account row is
	 * merged into dObj so that it is saved along with the new user.
	 */
	@Override
	public void userAddHandler(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
		super.userAddHandler(dObj, apiRequest, entity);
		Row row = dObj.getFirstRow("SDUser");
		// Read after the parent handler has run, so it reflects the SDUser row that the handler
		// left in dObj.
		Object userID = row.get("USERID");
		if ("user".equals(entity.getName())) {
			UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
	    	if (inputJSON.has("associated_roles") && !inputJSON.isNull("associated_roles") && inputJSON.getJSONArray("associated_roles").length() > 0) {
	    		JSONArray inputRoles = inputJSON.getJSONArray("associated_roles");
	    		if(isDataExistInInput(getRoleId("SDPointOfContact"), inputRoles)) {
		    		// With the point of contact role in the input, the input must also carry
		    		// account.id. That ID is used to look up the AccountDefinition row.
		    		DataObject acDO = DBUtilities.getInstance().getRows("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), inputJSON.getJSONObject("account").getLong("id"), QueryConstants.EQUAL));
		    		row = acDO.getFirstRow("AccountDefinition");
		    		if (row.get("POCID") != null) {
		    			// The previous point of contact loses the POC role and gets the account
		    			// manager role set before this user replaces it.
		    			convertPointOfContactToAccMgr(row.getLong("POCID"));
		    		}
		    		row.set("POCID", userID);
			    	acDO.updateRow(row);
					dObj.merge(acDO);
		    	}
	    		
	    		// Any requester role from getAllowedRolesForRequester, including POC, switches the
	    		// user's UserManager.MANAGERROLE to MANAGERROLE_ACCOUNT_REQUEST.
	    		if(isRequesterPocOrAccountManager(inputRoles)){
	    			MSPDeskUtil.getInstance().changeColumn("UserManager","MANAGERROLE",Column.getColumn("UserManager","USERID"),UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST,(Long)dObj.getFirstValue("SDUser","USERID"));
	    			
	    		}
	    	}
	    }
	}
	/**
	 * Removes the account's POC role and then gives the account the account manager role set. With
	 * both ChangeModule and Assets enabled the set has 9 role names, and with neither it has 7.
	 */
	public void convertPointOfContactToAccMgr(Long userId) throws Exception{
		removePointOfContactRole(userId);
		Vector accMgrPermissions = new Vector(8);
		accMgrPermissions.add("ViewWorkLog");
		accMgrPermissions.add("ViewProblems");
		if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			accMgrPermissions.add("ViewChanges");
		}
		if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			accMgrPermissions.add("ViewInventoryWS");
		}
		accMgrPermissions.add("ModifyReports");
		accMgrPermissions.add("CreateReports");
		accMgrPermissions.add("ViewReports");
		accMgrPermissions.add("DeleteReports");
		accMgrPermissions.add("SDAccountManager");
		addAsAccManager(userId, accMgrPermissions);
	}
	
	/**
	 * Roles are stored per account in SDAuthorizedRole (ACCOUNT_ID, ROLE_ID), not per user, so the
	 * user is first resolved to an account. A user with no account is left unchanged. All
	 * non-SDGuest rows of the account are deleted before one row per role name is inserted, so the
	 * given list replaces the earlier set.
	 */
	public void addAsAccManager(Long userId, Vector accManagerRoles) throws Exception{
		Long accountID = MSPUserAdminUtil.getInstance().getAccountID(userId);
		if (accountID != null) {
			removeAccManagerRole(userId);
			DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
			for (Iterator it = accManagerRoles.iterator(); it.hasNext();) {
				String roleName = (String)it.next();
				Long roleid = getRoleId(roleName);
				
				Row r_auth_role=new Row("SDAuthorizedRole");
				r_auth_role.set("ACCOUNT_ID",accountID);
				r_auth_role.set("ROLE_ID",roleid);
				associateRole.addRow(r_auth_role);
			}
			ResourcesUtil.getInstance().add(associateRole);
			// The manager role change happens only when an account was found.
			MSPDeskUtil.getInstance().changeColumn("UserManager","MANAGERROLE",Column.getColumn("UserManager","USERID"),UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST,userId);
		}
	}

	/**
	 * Deletes every SDAuthorizedRole row of the user's account except SDGuest, so an
	 * SDPointOfContact row is removed here as well.
	 */
	public void removeAccManagerRole(Long userId) throws Exception{
		Long accountID = MSPUserAdminUtil.getInstance().getAccountID(userId);
		if (accountID != null) {
			Long roleid = getRoleId("SDGuest");
			Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleid, QueryConstants.NOT_EQUAL));
			ResourcesUtil.getInstance().delete(crit);
		}
	}
	
	/**
	 * Drops the POC role from the user's account and clears POCID on every account that points at
	 * this user.
	 */
	public void removePointOfContact(Long userId) throws Exception {
		removePointOfContactRole(userId);
		removePOCFromDB(new Long[] {userId});
	}
	
	/**
	 * Selects all accounts whose POCID is in the given IDs and sets each POCID to null in one
	 * update. An empty match gives no rows to change.
	 */
	public void removePOCFromDB(Long[] userId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
		sql.addSelectColumn(Column.getColumn("AccountDefinition", "POCID"));
		Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "POCID"), userId, QueryConstants.IN);
		sql.setCriteria(crit);
		DataObject accDo = DataAccessUtil.getInstance().get(sql);
		if(accDo!=null&&accDo.containsTable("AccountDefinition")){
			for (Iterator it = accDo.getRows("AccountDefinition"); it.hasNext();) {
				Row row = (Row) it.next();
				row.set("POCID", null);
				accDo.updateRow(row);
			}
		}
		ResourcesUtil.getInstance().update(accDo);
	}
	
	/**
	 * Unlike removeAccManagerRole, this deletes only the SDPointOfContact row for the user's
	 * account.
	 */
	public void removePointOfContactRole(Long userId) throws Exception{
		Long accountID = MSPUserAdminUtil.getInstance().getAccountID(userId);
		if (accountID != null) {
			Long roleid = getRoleId("SDPointOfContact");
			Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleid, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(crit);
		}
	}
	
	@Override
	public void setContactInfo(DataObject dObj) throws Exception{
		super.setContactInfo(dObj);
	}
	
	@Override
	public void setAaaUserStatus(DataObject dObj,Object userID,UserBean inputJSON) throws Exception{
		super.setAaaUserStatus(dObj, userID, inputJSON);
	}
	
	/**
	 * Order matters here. With the MDH setup, fillGeneratedValues gives AaaUser.USER_ID its real
	 * value before that ID is copied into the portal user entry and UserLocation. The
	 * TechnicianAccountMapping rows are filled only after the parent handler has run.
	 */
	@Override
	public void technicianAddHandler(DataObject dObj, APIRequest apiRequest) throws Exception {
		if(MDHSettings.getInstance().isMDHSetup()){
			dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);
			// The DataObject returned for the portal entry is merged into dObj, so it is saved
			// with the technician.
			associatePortalUsers((Long)dObj.getFirstValue("AaaUser", "USER_ID"), dObj);
		}
		
		// The UserLocation row is tied to the new AaaUser ID both with and without the MDH setup.
		if(dObj.containsTable("UserLocation")){
			Row row = dObj.getFirstRow("UserLocation");
			row.set("USERID", (Long)dObj.getFirstValue("AaaUser", "USER_ID"));
			dObj.updateRow(row);
		}
		
		if (dObj.containsTable("PortalUsers") && MDHSettings.getInstance().isMDHSetup()) {
			Row row = dObj.getFirstRow("PortalUsers");
			JSONObject inputJSON = (JSONObject) apiRequest.inputData.getCurrentBeanObject();
			// cost_per_hour is copied only when it is present, not JSON null, and not NaN.
			if (inputJSON.has("cost_per_hour") && inputJSON.get("cost_per_hour") != JSONObject.NULL) {
				Double costPerHour = (Double) inputJSON.get("cost_per_hour");
				if (!Double.isNaN(costPerHour)) {
					row.set("COSTPERHOUR", costPerHour);
					dObj.updateRow(row);
				}
			}
		}
		
		super.technicianAddHandler(dObj, apiRequest);
		
		// Every TechnicianAccountMapping row gets both the user ID and the ID of the first
		// PortalTechnicians row, which are read after the parent handler has run.
		if(dObj.containsTable("TechnicianAccountMapping")){
			Iterator itr = dObj.getRows("TechnicianAccountMapping");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				row.set("TECHNICIANID", dObj.getFirstRow("PortalTechnicians").get("USERID"));
				row.set("TECHNICIANID_AUTOID", dObj.getFirstRow("PortalTechnicians").get("ID"));
				dObj.updateRow(row);
			}
		}
	}
	
	@Override
	public void technicianUpdateHandler(DataObject dObj, APIRequest apiRequest) throws Exception {
		super.technicianUpdateHandler(dObj, apiRequest);
		
		// As on add, UserLocation.USERID is set from AaaUser.USER_ID, here after the parent's
		// update.
		if(dObj.containsTable("UserLocation")){
	        Row row = dObj.getFirstRow("UserLocation");
			row.set("USERID", (Long)dObj.getFirstValue("AaaUser", "USER_ID"));
			dObj.updateRow(row);
		}
	}
	
	/**
	 * A non-null userDO means a portal add. The account ID is then taken from userDO, and the
	 * resulting entry is merged back into it. With null, the entry is created with a null account
	 * and is not merged anywhere.
	 */
	public void associatePortalUsers(Long userID , DataObject userDO) throws Exception{
		Long accID = null;
		Boolean isPortalAdd = false;
		if(userDO != null){
			accID = getAccountID(userDO);
			isPortalAdd = true;
		}
		DataObject reqDO = addOrUpdatePortalRequesterEntry(userID,accID ,userDO,isPortalAdd);
		if(isPortalAdd){
			userDO.merge(reqDO);	
		}
	}
	   
    /**
     * Keeps the account's POCID in line with the role and account changes, using the diff between
     * the stored bean and the input. Example: user 42, point of contact of account 7, moves to
     * account 9 with the POC role. The first block clears account 7's POCID, and the second sets
     * account 9's POCID to 42 after demoting its earlier POC.
     */
    @Override
	public void userUpdateHandler(APIRequest apiRequest, DataObject dObj, Entity entity) throws Exception {
    	super.userUpdateHandler(apiRequest, dObj, entity);
		UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		Long userID = apiRequest.inputData.getCurrentEntityID();
		EntityBeanObject oldBean = (EntityBeanObject) apiRequest.authInfo.oldBean;
		Map<String, FieldDiff> diffKeys = EntityBeanUtil.getDiff(oldBean, apiRequest.inputData.getCurrentBeanObject());
		// The account changed, so the old account stops pointing at this user if it did.
		if (oldBean.has("account") && !oldBean.isNull("account") && diffKeys.containsKey("account")) {
			DataObject acDO = DBUtilities.getInstance().getRows("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), oldBean.getJSONObject("account").getLong("id"), QueryConstants.EQUAL));
			Row row = acDO.getFirstRow("AccountDefinition");
			if (row.get("POCID") != null && row.getLong("POCID").equals(userID)) {
				row.set("POCID", null);
		    	acDO.updateRow(row);
				dObj.merge(acDO);
		    }
		}
		// The role logic runs only when roles are given and either the roles or the account differ
		// from the stored bean.
		if (inputJSON.has("associated_roles") && !inputJSON.isNull("associated_roles") && inputJSON.getJSONArray("associated_roles").length() > 0 && (diffKeys.containsKey("associated_roles") || diffKeys.containsKey("account"))) {
			JSONArray inputRoles = inputJSON.getJSONArray("associated_roles");
			if(isDataExistInInput(getRoleId("SDPointOfContact"), inputRoles)) {
				DataObject acDO = DBUtilities.getInstance().getRows("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), inputJSON.getJSONObject("account").getLong("id"), QueryConstants.EQUAL));
				Row row = acDO.getFirstRow("AccountDefinition");
				// The current POC is not demoted when it is already this user, which happens on a
				// plain re-save.
				if (row.get("POCID") != null && !row.getLong("POCID").equals(userID)) {
					convertPointOfContactToAccMgr(row.getLong("POCID"));
				}
				row.set("POCID", userID);
				acDO.updateRow(row);
				dObj.merge(acDO);
			}
			else if((isDataExistInInput(getRoleId("SDGuest"), inputRoles) || isDataExistInInput(getRoleId("SDAccountManager"), inputRoles)) && oldBean.has("associated_roles") && !oldBean.isNull("associated_roles") && isDataExistInInput(getRoleId("SDPointOfContact"), oldBean.getJSONArray("associated_roles"))){
				DataObject acDO = DBUtilities.getInstance().getRows("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), inputJSON.getJSONObject("account").getLong("id"), QueryConstants.EQUAL));
				Row row = acDO.getFirstRow("AccountDefinition");
				if (row.get("POCID") != null && row.getLong("POCID").equals(userID)) {
			    		row.set("POCID", null);
					acDO.updateRow(row);
					dObj.merge(acDO);
				}
			}
			if(isRequesterPocOrAccountManager(inputRoles)){
				MSPDeskUtil.getInstance().changeColumn("UserManager","MANAGERROLE",Column.getColumn("UserManager","USERID"),UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST,(Long)dObj.getFirstValue("SDUser","USERID"));
    		}
		}
	}
	
	/**
	 * Under the MDH setup, && binds tighter than ||. A technician add is rejected unless the SCP
	 * license is present, and a user add is rejected when the caller lacks CreateRequester.
	 * Outside MDH this always returns true.
	 */
	public Boolean isAuthorizedForAdd(AuthInfo info) throws Exception {
		Entity entity = info.originalEntity;
		if(MDHSettings.getInstance().isMDHSetup()
				&& ("technician".equals(entity.getName()) && !ServiceDeskUtil.isSCPLicense() || "user".equals(entity.getName()) && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester"))){
			throw new SDPAPIException("sdp.api.user.add.from.portal",4002);
		}
		return true;
	}
	
	/**
	 * Removes TempAccToApproveMapping rows whose ESCALATETOID belongs to an EscalateToN row of the
	 * given users, then runs the parent's cleanup. An exception from either step is logged and not
	 * rethrown.
	 */
	@Override
	public void deleteUserApprovalMapping(Object[] userid)throws Exception{
		try{
			SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("EscalateToN"));
			sqImpl.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETOID"));
			Criteria crit = new Criteria(Column.getColumn("EscalateToN", "USERID"),userid, QueryConstants.IN);
			sqImpl.setCriteria(crit);
			DerivedColumn column = new DerivedColumn("ESCALATETOID", sqImpl);
			Criteria delCrit = new Criteria(Column.getColumn("TempAccToApproveMapping","ESCALATETOID"),column,QueryConstants.IN);
			ResourcesUtil.getInstance().delete(delCrit);
			super.deleteUserApprovalMapping(userid);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception occured while deleting user approval mapping",e);
		}
	}
	
	public Long getSDUserTypeID(String userType) throws Exception{
		return ServiceDeskUtil.getInstance().getSDUserTypeID(userType);
	}
	
	
	public Long getSDUserTypeID(Long userID) throws Exception{
		return ServiceDeskUtil.getInstance().getSDUserTypeID(userID);
	}
	
	/**
	 * True only when org_user_status passes jsonKeyExistCheck and equals "UNAPPROVED".
	 */
	public boolean isUnApprovedUser(EntityBeanObject jObj) throws Exception{
		boolean isUnapprovedUser=false;
		if(this.jsonKeyExistCheck(jObj, "org_user_status")){
			if(jObj.getString("org_user_status").equals("UNAPPROVED")){
				isUnapprovedUser=true;
			}
		}
		return isUnapprovedUser;
	}
	
	/**
	 * Reads STATUS from the cached user DataObject. An empty object or one without SDUser gives a
	 * null status and so false.
	 */
	public boolean isUnApprovedUser(Long userId) throws Exception {
		DataObject userDO = ((ServiceDeskUtil.getInstance()).getUserFromLRUCache(userId));
		String status = null;
		if(!userDO.isEmpty() && userDO.containsTable("SDUser")){
			status = (String)userDO.getFirstValue("SDUser", "STATUS");
		}
		return "UNAPPROVED".equals(status);
	}
	
	/**
	 * Same rule as isUnApprovedUser, checking for "BLOCKED".
	 */
	public boolean isBlockedUser(EntityBeanObject jObj) throws Exception{
		boolean isBlockedUser=false;
		if(this.jsonKeyExistCheck(jObj, "org_user_status")){
			if(jObj.getString("org_user_status").equals("BLOCKED")){
				isBlockedUser=true;
			}
		}
		return isBlockedUser;
	}
	
	@Override
	public Boolean isAuthorizedForUpdate(EntityBeanObject beanObj, Long loggedInUserID, AuthInfo info, APIRequest apiRequest) throws Exception {
		// The parent's return value is ignored, so it can refuse only by throwing. Blocked users
		// cannot be updated.
		super.isAuthorizedForUpdate(beanObj, loggedInUserID, info, apiRequest);
		if(isBlockedUser(info.oldBean)){
			throw new SDPAPIException("sdp.common.noprivilege",4002);	
		}
		return true;
	}

	
	/**
	 * Checks in order: blocked users cannot be deleted. Unapproved users need
	 * ModifyUnapprovedRequester. A caller with ModifyUnapprovedRequester but without
	 * DeleteRequester may delete only unapproved users. A site admin cannot delete an account
	 * admin.
	 */
	@Override
	public Boolean isAuthorizedForDelete(AuthInfo info, Long entityID, Entity entity) throws Exception {
		super.isAuthorizedForDelete(info, entityID, entity);
		if(isBlockedUser(info.oldBean)){//user delete should be disabled for blocked users
			throw new SDPAPIException("sdp.common.noprivilege",4002);	
		}
		if(isUnApprovedUser(info.oldBean) && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester")){
			throw new SDPAPIException("sdp.common.noprivilege",4002);	
		}
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequester") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && !isUnApprovedUser(info.oldBean)){
			throw new SDPAPIException("sdp.common.noprivilege",4002);	
		}
		if (isSiteAdmin(APIContext.getLoggedInUserId()) && isAccountAdmin(entityID)) {
			throw new SDPAPIException("sdp.api.exception.unauthorized.for.delete.sdaccountadmin",4002);
		}
		return true;
	}

	@Override
	public Criteria getCriteriaForGetList(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri, Entity entity) throws SDPAPIException {
		cri=super.getCriteriaForGetList(sq, input, navigationInfo, cri, entity);
		return cri;
	}

	/**
	 * When site scoping applies, holders of ModifyUnapprovedRequester get the list limited to
	 * UNAPPROVED users, merged with the extra false flag. Every other caller gets UNAPPROVED users
	 * filtered out with the default merge.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, entity, apiRequest);
		if(isSiteScopingNeedToBeAppliedForApplyScoping()){
			Criteria cri = query.getCriteria();
			if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester")){
				cri = APIFrameworkUtil.mergeCriteria(cri, new Criteria(Column.getColumn("SDUser","STATUS"), "UNAPPROVED", QueryConstants.EQUAL), false);
			}else{
				cri = APIFrameworkUtil.mergeCriteria(cri, new Criteria(Column.getColumn("SDUser","STATUS"), "UNAPPROVED", QueryConstants.NOT_EQUAL) );
			}
			query.setCriteria(cri);
		}
	}
	
	/**
	 * Unapproved users are shown only to ModifyUnapprovedRequester holders, with no further check,
	 * and other callers get an exception. For users who are not unapproved, the parent decides.
	 */
	@Override
	public Boolean isAuthorizedForCommonGet(EntityBeanObject beanObj, Entity entity, String conName) throws Exception {
		Boolean toReturn;
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && isUnApprovedUser(beanObj)){
			toReturn= true;
		}else if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && isUnApprovedUser(beanObj)){
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.get",4002);
		}else{
			toReturn= super.isAuthorizedForCommonGet(beanObj, entity, conName);
		}
		return toReturn;
	}
	
	/**
	 * Approval needs a top-level "department" object in the request.
	 */
	public void approveUserValidation(JSONObject inputJSON) throws Exception{
		if(!this.jsonKeyExistCheck(inputJSON, "department")){//if this json key is not present, then throw error
			throw new SDPAPIException(4012,"department");
		}
	}
	/**
	 * The department is copied through its string form, so userJSON gets its own object and not
	 * the request's.
	 */
	public void modifyInputJsonForApproveUser(EntityBeanObject userJSON, JSONObject inputJSON){
		JSONObject deptJSON=new JSONObject(inputJSON.getJSONObject("department").toString());
		userJSON.put("department", deptJSON);
	}
	/**
	 * Resolves department to site to account, removes the user's unapproved_requester
	 * notifications, and then activates the user's work orders under that account, site and
	 * department.
	 */
	public void approveUserBuildSpecificBehavior(APIRequest apiRequest, Long userId) throws Exception {
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		Long departmentId = inputJSON.getJSONObject("department").getLong("id");
		Long siteId = getSiteIDForDepartment(departmentId);
		Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		//delete dynamic notification for unapproved user
		deleteDynamicNotification(userId, "unapproved_requester");
		UnapprovedUserUtil.getInstance().activateUnknownUsersWO(new Long[] { userId }, accountId, siteId, departmentId);
	}
	/**
	 * Expects {"approve": {"operation": ...}} with "department" at the top level beside "approve".
	 * Validation and the department copy both read the outer request JSON. Each user is updated
	 * through a nested UPDATE call inside its own transaction, and one user's failure does not
	 * stop the others.
	 */
	public APIResult approveUsers(APIRequest apiRequest) throws Exception{
		JSONObject inputJSON = (JSONObject) apiRequest.inputData.getInputJSON();
		if(inputJSON!=null && !inputJSON.isNull("approve") ){
			inputJSON = inputJSON.getJSONObject("approve");
			if (inputJSON.has("operation") && !inputJSON.isNull("operation")) {
				String operation = inputJSON.getString("operation");
				List<Long> listUserIds=new ArrayList<>();
				if(apiRequest.inputData.getEntityIDs() != null){
					listUserIds = Arrays.asList(apiRequest.inputData.getEntityIDs());
				}
				if (apiRequest.inputData.getEntityId() != null){
					listUserIds.add(apiRequest.inputData.getEntityId());
				}
				// IDs from the bulk list and the single entity ID are put together in one array.
				Long[] userIDs = listUserIds.toArray(new Long[0]);
				EntityMessages messages = null;
				approveUserValidation(apiRequest.inputData.getInputJSON());
				for(Long userID: userIDs){
						try{
							apiRequest.beginTxn();
							messages = new EntityMessages(userID);
							EntityBeanObject userJSON=EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
							userJSON.put("id", userID);
							String password = null;
							// "enable_login" uses the user's email as login name and a generated
							// password, which is kept for the login mail below.
							if ("enable_login".equals(operation)) {
									JSONObject jObj = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), userID);
									userJSON.put("login_name", jObj.getString("email_id"));
									password = ServiceDeskUtil.getInstance().getUserPassword();
									userJSON.put("password", password);
							}
							modifyInputJsonForApproveUser(userJSON,apiRequest.inputData.getInputJSON());
							
							APIRequest request= SDPAPIUtil.invokeAPICall("user", userID, EntityOperation.UPDATE, userJSON, null,null, null, false, true, false,apiRequest.userId,true, null,false);
							JSONObject response=request.er.getResultJSON(EntityOperation.UPDATE);
									
							// Commit happens only when the nested call returned a response_status.
							// A missing status or "failed" throws with its messages, so the
							// transaction is ended in finally without a commit.
							if (response != null && response.has("response_status")) {
								JSONObject resJSON = response.getJSONObject("response_status");
								if (!resJSON.has("status") || "failed".equals(resJSON.getString("status"))) {
									throw new SDPAPIException(4004, resJSON.getString("messages"));
								}
								approveUserBuildSpecificBehavior(apiRequest,userID);
								apiRequest.commitTxn();
								// The login mail is sent after the commit. An error while mailing
								// is rethrown to the per-user catch and recorded as a failure for
								// that user, though the approval itself has already been
								// committed.
								if(ServiceDeskUtil.getInstance().isLoginNotificationEnabled(userID) && "enable_login".equals(operation)) {
									try {
										if(MDHThreadLocal.isESMDirectory()){
											// The isCommonNotification marker is set only for ESM
											// directories and is always removed in the finally
											// block.
											MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
										}
										JSONObject inputJObj = (UserBean) response.getJSONObject("user");
										inputJObj.put("password", password);
										HashMap userMap = getUserDetailsMap(userID, inputJObj);
										NotificationStringParser.getInstance().mailRequesterOnLoginInfo(inputJObj, userMap);
									}
									catch (Exception e) {
										throw new Exception(e.getMessage());
									}
									finally {
										if(MDHThreadLocal.isESMDirectory()){
											MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
										}
									}
								}
							}
							
						}catch(Exception e){
							e.printStackTrace();
							logger.log(Level.INFO,"UserID : "+userID);
							logger.log(Level.INFO,"Exception while approveUsers from instance : "+e.getMessage());
							messages.addFailure(e);
						}
						finally{
							apiRequest.er.addMessages(messages);
							apiRequest.endTxn();
						}
					}
				}
			else{
				throw new SDPAPIException(4012,"operation");
			}
		}
		else{
			throw new SDPAPIException(4012,"approve");
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Each user is handled in its own transaction. The email is stored in RejectedEmail and the
	 * user is then deleted through the delete API. Failures are recorded per user.
	 */
	public APIResult moveToSpam(APIRequest apiRequest) throws Exception{
		List<Long> userIds=new ArrayList<>();
		if(apiRequest.inputData.getEntityIDs() != null){
			userIds = Arrays.asList(apiRequest.inputData.getEntityIDs());
		}
		if (apiRequest.inputData.getEntityId() != null){
			userIds.add(apiRequest.inputData.getEntityId());
		}
		
		EntityMessages messages = null;
		for(Long userId : userIds){
			try{
				apiRequest.beginTxn();
				messages = new EntityMessages(userId);
				JSONObject jObj = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), userId);
				// Only users whose org_user_status is present and not "UNAPPROVED" are refused. A
				// record without that key goes on to be rejected.
				if(this.jsonKeyExistCheck(jObj,"org_user_status")){//only unapproved users can be moved to spam
					 String orgUserStatus=jObj.getString("org_user_status");
					 if(!orgUserStatus.equals("UNAPPROVED")){
						 throw new SDPAPIException(4001,"org_user_status");
					 }
				 }
			    rejectedEmailUpdation(jObj);
				APIRequest request= SDPAPIUtil.invokeDeleteAPI("user", userId, "", APIContext.getLoggedInUserId(), false, true, false, null);
				JSONObject response=request.er.getResultJSON(EntityOperation.DELETE);
						
				if (response != null && response.has("response_status")) {
					JSONObject resJSON = response.getJSONObject("response_status");
					if (!resJSON.has("status") || "failed".equals(resJSON.getString("status"))) {
						throw new SDPAPIException(4004, resJSON.getString("messages"));
					}
					// Committed only when the delete response has response_status with a status
					// other than "failed".
					apiRequest.commitTxn();
				}
			}catch(Exception e){
				e.printStackTrace();
				logger.log(Level.INFO,"UserID : "+userId);
				logger.log(Level.INFO,"Exception while moveToSpam from instance : "+e.getMessage());
				messages.addFailure(e);
			}
			finally{
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
		return new APIResult(apiRequest.er);
		
	}
	
	/**
	 * Adds one RejectedEmail row holding the user's email_id.
	 */
	private void rejectedEmailUpdation(JSONObject jObj) throws Exception {
		if (this.jsonKeyExistCheck(jObj, "email_id")) {// if this json key is not present, then throw error
			String emailId = jObj.getString("email_id");
			DataObject newEmailDO = DataAccessUtil.getInstance().constructDataObject();
			Row emailRow = new Row("RejectedEmail");
			emailRow.set("EMAILID", emailId);
			newEmailDO.addRow(emailRow);
			ResourcesUtil.getInstance().add(newEmailDO);
			
		} else {
			throw new SDPAPIException(4001, "email_id");
		}

	}
	
	@Override
	public JSONObject associateHelpdeskOwners(APIRequest apiRequest) throws Exception{
		JSONObject jObj = super.associateHelpdeskOwners(apiRequest);
		//Specific behaviour for MSP
		JSONObject inputJSON = ((JSONObject)apiRequest.inputData.getInputJSON()).getJSONObject("associate_owners");
		Long helpdeskID = inputJSON.getLong("helpdeskid");
		JSONObject oldPortalJSON = MDHSettings.getInstance().getAllHelpdeskDetails(helpdeskID);
		if(inputJSON.getBoolean("is_new_helpdesk") || oldPortalJSON ==null){//only when new helpdesk is added adding default create requester role for the same.
			Row hdRole=new Row("HelpdeskAllowedRoles");
			hdRole.set("ROLE_ID",getRoleId("CreateRequester"));
			hdRole.set("HELPDESKID",helpdeskID);
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			dObj.addRow(hdRole);
			DataAccessUtil.getInstance().add(dObj);
		}
		return jObj;
		
	}
	
	public Criteria getCriteriaForUnApproved() throws Exception {
		return new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", QueryConstants.EQUAL);
	}
	
	/**
	 * Matches SDUser rows whose USERID is in ValidateRegisterList, with that subquery narrowed by
	 * MDHSettings to the helpdesk.
	 */
	public Criteria getCriteriaForRegistered() throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ValidateRegisterList"));
		sql.addSelectColumn(Column.getColumn("ValidateRegisterList", "USERID"));
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		DerivedColumn column = new DerivedColumn("SDUser",sql);
		return new Criteria(Column.getColumn("SDUser", "USERID"), column, QueryConstants.IN);
	}
	
	/**
	 * Removes users from this portal one at a time, each in its own transaction. Any input JSON
	 * marks the removal as "GDPR", as in deleteUser. A user still listed in other portals keeps
	 * common data and loses only this portal's data. A user found only here is deleted from common
	 * tables too.
	 */
	public void dissociatePortalUsers(Long[] userIDs, APIRequest apiRequest) throws Exception{
		EntityMessages messages = null;
		String complianceType = null;
		JSONObject anonymousUserNameMappingJSON = apiRequest.inputData.getInputJSON();
		if(anonymousUserNameMappingJSON != null && anonymousUserNameMappingJSON != JSONObject.NULL){
			complianceType = "GDPR";
		}
		
		for(Long userID : userIDs){
			apiRequest.beginTxn();
			try{
				
				
				messages = new EntityMessages(userID);
				//Delete from common tables if the user is available only in this Helpdesk only
				Map<Long, String>hMap=MDHSettings.getInstance().getAvailablePortals(userID);
				// More than one entry means other portals still hold the user. Example: a user
				// listed in two portals gives a size of 2, so only the local data is deleted.
				Boolean isUserExistMorePortal=hMap.size()>1;
				
				SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
				sql.addSelectColumn(Column.getColumn("SDUser","*"));
				sql.setCriteria(new Criteria(Column.getColumn("SDUser","USERID"),userID,QueryConstants.EQUAL));
				DataObject dObj=DataAccessUtil.getInstance().get(sql);
				if(isUserExistMorePortal){
					if(!MDHUsers.getInstance().isPortalTechnician(userID)){
						deleteDataForUnapprovedUser(dObj, userID);
						deleteUserDetails1(userID, "SDUser",MDHThreadLocal.getUserId(),true);
					}
					else {
						// For technicians the true flag marks the user as still present in other
						// portals; the full-removal branch passes false.
						deleteTechnicianFromAction(new String[]{userID+""}, true);
					}
				}else{
					
					// The pre-delete hook runs before the technician or requester data is removed
					// and before common details are deleted.
					UserUtil.getInstance().beforeDeleteUserFromApp(userID);
					
					if(MDHUsers.getInstance().isPortalTechnician(userID)){
						deleteTechnicianFromAction(new String[]{userID+""}, false);
					}
					else if(MDHUsers.getInstance().isPortalRequester(userID)){
						deleteDataForUnapprovedUser(dObj, userID);
						deleteRequesterList(userID, "SDUser");
					}
					
					deleteUserCommonDetails(null, new Long[]{userID}, "SDCrew", complianceType, anonymousUserNameMappingJSON, apiRequest, apiRequest.entity);
				}
				apiRequest.commitTxn();
			}
			catch(Exception e){
				logger.log(Level.INFO,"UserID : "+userID);
				logger.log(Level.INFO,"Exception while dissociating user from instance : "+e.getMessage());
				messages.addFailure(e);
				e.printStackTrace();
			}
			finally{
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
	}
	/**
	 * Only when the SDUser row in dObj has STATUS "UNAPPROVED", the user's unapproved_requester
	 * notifications are removed and their work orders are deleted as on a rejection.
	 */
	private void deleteDataForUnapprovedUser(DataObject dObj,Long userID) throws Exception{

		if(dObj.containsTable("SDUser")){
			String status=(String)dObj.getFirstValue("SDUser", "STATUS");
			if(status.equals("UNAPPROVED")){
				deleteDynamicNotification(userID,"unapproved_requester");
				UnapprovedUserUtil.getInstance().deleteWOOnUnknownUserRejection(new Long[]{userID});
			}
		}
	
		
	}
	
	@Override
	public void addDynamicUsers(DataObject userDO)throws Exception{
		logger.log(Level.INFO,"No need to iterate the Portals to add user in scp product. So to skip the iteration,overriding the method ");
		if(!MDHSettings.getInstance().isMDHSetup()){
			super.addDynamicUsers(userDO);
		}
	}
	
	@Override
	public EntityBeanObject getUserPartialData(Long id, String entityName) throws Exception {
		if (id == null || entityName == null || entityName.equals(""))
			return null;
		EntityBeanObject partialData = super.getUserPartialData(id, entityName);
		if (partialData != null && partialData.has("account_id")) {
			Long accountId = !partialData.isNull("account_id") ? partialData.getLong("account_id") : 0l;
			partialData.remove("account_id");
			if(accountId != null && accountId != 0l){
				EntityBeanObject accountJson = (EntityBeanObject) EntityBeanUtil.getTempObject("account", accountId);
				accountJson.put("name", AccountUtil.getInstance().getAccountName(accountId));	
				partialData.put("account", accountJson);
			}
		}
		return partialData;
	}
	
	/**
	 * Chooses the IDs from the bulk list or from the single entity ID. Per-user errors are caught
	 * in the overload, so only errors outside its loop reach this catch, where they become error
	 * 4004.
	 */
	public APIResult associateTechnicianToInstance(APIRequest apiRequest) throws Exception{
		try{
			Long[] userIDs=null;
			if(apiRequest.isBulkOperation()){
				userIDs = apiRequest.inputData.getEntityIDs();
			}
			else{
				userIDs=new Long[] { apiRequest.inputData.getEntityId() };
			}
			associateTechnicianToInstance(userIDs,apiRequest);
		}
		catch(Exception e){
			logger.log(Level.INFO,"Exception while associating technician to instancce : ");
			logger.log(Level.INFO,e.getMessage());
			throw new SDPAPIException(4004,"associate_to_instancee");
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Turns existing users into technicians of this instance, each in its own transaction. A user
	 * who has an account must be given roles. A user with no account and no login_name has the
	 * given roles stripped from the posted data. Users already in the portal are refused.
	 */
	public void associateTechnicianToInstance(Long[] userIDs, APIRequest apiRequest) throws Exception{
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		Boolean isRoleExist=false;
		JSONObject techJSON  = inputJSON.getJSONObject("technician");
		Long accID = null;
		JSONObject tempJSON = new JSONObject();
		// isRoleExist is true only for a non-empty technician.associated_roles array, and the same
		// value applies to every user in the batch.
		if(techJSON.has("associated_roles")){
			JSONArray rolesArray = techJSON.getJSONArray("associated_roles");
			if(rolesArray != null && rolesArray.length()>0){
				isRoleExist=true;
			}
		}
		EntityMessages messages = null;
		for(Long userID  : userIDs){
			apiRequest.beginTxn();
			try{
				messages = new EntityMessages(userID);
				accID = (new RememberMeUtil()).getAccountID(userID);
				if(accID !=null && !isRoleExist){
					throw new  SDPAPIException("sdp.admin.technician.assignrole.norolejserror",4012,"associated_roles");
				}
				// isNull is also true when login_name is absent. The copy holds only the named
				// keys at the top level, so removing associated_roles from it leaves techJSON as
				// it was.
				if(accID ==null && techJSON.isNull("login_name") && isRoleExist){
					//If requester has no account id && request does not have login name then only the technician data without roles is posted
					tempJSON = new JSONObject(techJSON,JSONObject.getNames(techJSON));
					tempJSON.remove("associated_roles");
					tempJSON = new JSONObject().put("technician", tempJSON);
				}
				else{
					tempJSON = new JSONObject(inputJSON,JSONObject.getNames(inputJSON));
				}
				messages = new EntityMessages(userID);
				if (MDHUsers.getInstance().isPortalUser(userID)) {// To check if the user is already associated with portal or not
					throw new SDPAPIException("sdp.api.user.associate.exist.in.portal",4001);
				}
				// The portal requester entry is written before the nested change_as_technician
				// update.
				addOrUpdatePortalRequesterEntry(userID,null,null,false);
				APIRequest apiReq =  SDPAPIUtil.invokeAPICall("user", userID, EntityOperation.UPDATE,  tempJSON  , null, "change_as_technician", null, false, true, false, MDHThreadLocal.getUserId() , true, null, false);
				if(apiReq == null){
					logger.log(Level.INFO,"Error while associating technician into the instancce");
					throw new SDPAPIException(4004);
				}
				JSONObject resultObj = apiReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
				// On failure the user is removed from both portal user caches for the current
				// helpdesk, and the first message of the response is rethrown.
				if(resultObj.optString("status").equals("failed")){
					ArrayList list = new ArrayList();
					list.add(userID);
					MDHUsers.getInstance().removeFromUserCache("PORTAL_REQUESTER_CACHE", "PortalUsers", list,MDHThreadLocal.getHelpdesk());
					MDHUsers.getInstance().removeFromUserCache("PORTAL_TECHNICIANS_CACHE", "PortalTechnicians", list,MDHThreadLocal.getHelpdesk());
					logger.log(Level.INFO,"Error while associating technician into the instancce : ");
					logger.log(Level.FINE,resultObj.getJSONArray("messages").getJSONObject(0).getString("message"));
					throw new SDPAPIException(resultObj.getJSONArray("messages").getJSONObject(0).getString("message"), 4001);
				}
				apiRequest.commitTxn();
			}
			catch(Exception e){
				logger.log(Level.INFO,"UserID : "+userID);
				logger.log(Level.INFO,"Exception while associating technician to instance : "+e.getMessage());
				messages.addFailure(e);
				e.printStackTrace();
			}
			finally{
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
		
	}
	
	/**
	 * Only UPDATE operations trigger any follow-up work.
	 */
	public void handleAfterDBOperations(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		UserBean newBean = (UserBean) event.new_beanobj;
		UserBean oldBean = (UserBean) event.old_ro_beanobj;
		if (apiRequest.operation == EntityOperation.UPDATE) {
			afterDBUpdateOperations(event, newBean, oldBean);
		}

	}
	
	protected void afterDBUpdateOperations(EntityEvent event, UserBean newBean, UserBean oldBean) throws Exception {
		handleUserStatusChange(newBean, oldBean);
	}
	
	/**
	 * When a user moves from UNAPPROVED to ACTIVE, all WorkOrder rows whose REQUESTERID is that
	 * user get ISPARENT set to true across all helpdesks. Failures are logged and do not break the
	 * update.
	 */
	private void handleUserStatusChange(UserBean newBean, UserBean oldBean) throws Exception {
		if ("user".equals(newBean.getEntityOrRelationName())
				&& "ACTIVE".equals(newBean.optString("org_user_status"))
				&& "UNAPPROVED".equals(oldBean.optString("org_user_status"))) {
			
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("WorkOrder");
			updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), newBean.getId(), QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("ISPARENT", true);
			try {
				MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while trying to change WorkOrder status when converting unknown Requesters's status");
			}
		}
	}
	
	@Override
	public Long importNewUserInSchedule(JSONObject jObj) throws Exception {
		Long toReturn = null;
		try {
			MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
			toReturn= super.importNewUserInSchedule(jObj);
		}
		catch (Exception e) {             
			logger.log(Level.INFO,"MDHThreadLocal.getUserId() : " + MDHThreadLocal.getUserId());             
			logger.log(Level.INFO,"MDHThreadLocal.getHelpdesk() : " + MDHThreadLocal.getHelpdesk());             
			logger.log(Level.INFO,"Exception while trying to add user from schedule : " + e.getMessage());             
			Thread.dumpStack();
		}
		finally {             
			MDHThreadLocal.removeAdditionalInfo("isSchedule");         
		}
		return toReturn;
	}
	
	@Override
	public Criteria getBaseCriteriaForAllowedValues(Criteria baseCri, Entity referringEntity, Field referringField, ArrayList<Join> joins, Object thisEntityObj, APIRequest apiRequest, Entity entity) throws Exception {
		Criteria cri = super.getBaseCriteriaForAllowedValues(baseCri, referringEntity, referringField, joins, thisEntityObj, apiRequest, entity);
		return cri;
	}
	
	/**
	 * Callers without ModifyUnapprovedRequester, with a logged-in ID other than the system user,
	 * get UNAPPROVED users filtered out. Holders, the system user and a null logged-in ID get only
	 * UNAPPROVED users. Account scoping is added afterwards in both cases.
	 */
	protected Criteria modifyCriteriaBeforeAppendingBaseCriteria(Criteria cri, String entityName) throws Exception {
		Long loggedInUserId = APIContext.getLoggedInUserId();
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && loggedInUserId != null && !loggedInUserId.equals(ServiceDeskUtil.getInstance().getSystemUser()))
			cri = APIFrameworkUtil.mergeCriteria(cri, new Criteria(Column.getColumn("SDUser","STATUS"), "UNAPPROVED", QueryConstants.NOT_EQUAL));
		else
			cri = APIFrameworkUtil.mergeCriteria(cri, new Criteria(Column.getColumn("SDUser","STATUS"), "UNAPPROVED", QueryConstants.EQUAL), false);
		cri = applyThreadLocalAccountBasedScopingForAllowedValues(cri, entityName);
		return cri;
	}
	
	/**
	 * Runs only when the thread has an account ID other than null or 0. Example: account 12 and
	 * entity "user" give USER_ID in the technicians mapped to 12, OR
	 * RequesterAccountMapping.ACCOUNTID = 12. For "technician" only the first part is used.
	 */
	public Criteria applyThreadLocalAccountBasedScopingForAllowedValues(Criteria baseCriteria,String entityName) throws Exception {
		Long accountID=AccountThreadLocal.getAccountId();
		if (accountID != null && !Long.valueOf(0L).equals(accountID)) {
			SelectQuery subQuery=new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
			subQuery.addSelectColumn(Column.getColumn("TechnicianAccountMapping","TECHNICIANID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("TechnicianAccountMapping","ACCOUNTID"), accountID,QueryConstants.EQUAL));    
			DerivedColumn dc=new DerivedColumn("TECHNICIANID",subQuery);
			Criteria accountBasedScoping= new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, QueryConstants.IN);
                        if(!"technician".equals(entityName)){
			Criteria requesterAssociatedCriteria=new Criteria(Column.getColumn("RequesterAccountMapping","ACCOUNTID"),accountID,QueryConstants.EQUAL);
			accountBasedScoping=accountBasedScoping.or(requesterAssociatedCriteria);
                       }
			baseCriteria= APIFrameworkUtil.mergeCriteria(baseCriteria, accountBasedScoping);
		}
		return baseCriteria;
	}
	
	/**
	 * Keys used by the login mail. optString turns missing values into empty strings.
	 */
	private HashMap getUserDetailsMap(Long userId, JSONObject inputJSON){
     	HashMap ht = new HashMap();
     	ht.put("userID",userId);
     	ht.put("email",inputJSON.optString("email_id"));
     	ht.put("userName",inputJSON.optString("login_name"));
     	ht.put("userPwd",inputJSON.optString("password"));
     	ht.put("fullName",inputJSON.optString("name"));
     	return ht;
	} 
	
	/**
	 * Only for ADD or UPDATE of "user". When the account is given and the department is not, the
	 * account's default department is filled in. When the department is given and the account is
	 * not, the account is derived from the department's site. When both or neither are given,
	 * nothing changes. An optLong id of 0, meaning missing, is skipped.
	 */
	public void preProcessForDepartmentAndAccount(EntityBeanObject newBean, APIRequest apiRequest) throws Exception{

		if((EntityOperation.ADD == apiRequest.operation || EntityOperation.UPDATE == apiRequest.operation) && "user".equals(apiRequest.inputData.getEntity().getName())){
			boolean isAccountExist = this.jsonKeyExistCheck(newBean, "account");
			boolean isDepartmentExist =  this.jsonKeyExistCheck(newBean, "department");
			boolean isAccountUserGiven = newBean.isUserGivenField("account");
			boolean isDepartmentUserGiven = newBean.isUserGivenField("department");
		
			if(isAccountExist && isAccountUserGiven && !isDepartmentUserGiven){
				JSONObject accountJSON = newBean.optJSONObject("account");
				Long accountID = accountJSON.optLong("id");
				if(accountID != 0l){
					Long defaultDeptID = MSPDeskUtil.getInstance().getDefaultDepartmentForAccount(accountID);
					if(defaultDeptID != null){
						EntityBeanObject departmentData =(EntityBeanObject) EntityBeanUtil.getTempObject("department", defaultDeptID);
						newBean.put("department", departmentData);
					}	
				}
			}else if(isDepartmentExist && isDepartmentUserGiven && !isAccountUserGiven){
				JSONObject deptJSON = newBean.optJSONObject("department");
				Long deptID = deptJSON.optLong("id");
				if(deptID != 0l){
					Long accountID = getAccountForDepartment(deptID);
					if(accountID != null){
						EntityBeanObject accountData = (EntityBeanObject)EntityBeanUtil.getTempObject("account", accountID);
						newBean.put("account", accountData);
					}
				}
			}
		}
	}
	
	/**
	 * Goes department to site to account, and returns null when the department has no site.
	 */
	public Long getAccountForDepartment(Long deptID) throws Exception{
		Long deptAccount =  null;
		Long deptSiteID = getSiteIDForDepartment(deptID);
		if(deptSiteID != null){
			deptAccount =  AccountUtil.getInstance().getAccountForSite(deptSiteID);
		}
		return deptAccount;
	}

	@Override
	public Criteria getCriteriaForPhysicalSites(Long userID) throws Exception {
		Criteria cri = null;
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userID)) {
			Vector userSites = AccountUtil.getInstance().getUserSites(userID);
			cri = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), userSites.toArray(), QueryConstants.IN);
		}else {
			cri = super.getCriteriaForPhysicalSites(userID);
		}
		return cri;
	}
		
	/**
	 * False for requesters without SDAccountManager and for the system user in API calls. Every
	 * other caller is site scoped.
	 */
	public boolean isSiteScopingNeedToBeAppliedForBaseCriteria(Long userID) throws Exception {
		if (("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))
            || ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return false;
		}
		return true;
	}
		
	/**
	 * Same as the base-criteria rule, except that SDAdmin holders are never scoped.
	 */
	public boolean isSiteScopingNeedToBeAppliedForApplyScoping() throws Exception {
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return false;
		}
		if (("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))
            || ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return false;
		}
		return true;
	}

	@Override
	public Vector<Long> getSiteIdsForSiteRestrictedAccess() throws Exception {
		Vector<Long> siteIds;
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			siteIds = AccountUtil.getInstance().getUserSites(APIContext.getLoggedInUserId());
		} else {
			siteIds = super.getSiteIdsForSiteRestrictedAccess();
		}
		return siteIds;
	}

	@Override
	public Criteria getSiteRestrictedAccessCriteriaForNonTechnicianEntity(Criteria restrictionCriteria, Vector<Long> siteIds) throws Exception {
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			restrictionCriteria = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), siteIds.toArray(), QueryConstants.IN);
		} else {
			restrictionCriteria = super.getSiteRestrictedAccessCriteriaForNonTechnicianEntity(restrictionCriteria, siteIds);
		}
		return restrictionCriteria;
	}

	/**
	 * DOMAINNAME becomes the AllDomainInfo name of all_domain.id. It stays "-" when no all_domain
	 * is given or no row matches.
	 */
	public void setDomainNameInAaalogin(EntityBeanObject inputJSON, DataObject dObj) throws Exception {
		Row aaaLoginRow = dObj.getFirstRow("AaaLogin");
		String domainName = "-";
		if (this.jsonKeyExistCheck(inputJSON, "all_domain")) {
			Long allDomainInfoId = inputJSON.getJSONObject("all_domain").getLong("id");
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AllDomainInfo"));
			sql.addSelectColumn(Column.getColumn("AllDomainInfo", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("AllDomainInfo", "ID"), allDomainInfoId, QueryConstants.EQUAL));
			DataObject allDomainInfoDo = DataAccessUtil.getInstance().get(sql);
			if (dObjExistCheck(allDomainInfoDo, "AllDomainInfo")) {
				domainName = (String) allDomainInfoDo.getFirstValue("AllDomainInfo", "DOMAIN_NAME");
			}
		}
		aaaLoginRow.set("DOMAINNAME", domainName);
		dObj.updateRow(aaaLoginRow);
	}
	
	@Override
	public Criteria getCriteriaForLogicalSites(Long userID, String entityName) throws Exception {
		Criteria cri = null;
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			Vector siteIds = AccountUtil.getInstance().getUserSites(userID);
			Map techs = getTechniciansForSites(siteIds);
			ArrayList list = ServiceDeskUtil.getInstance().getMapKeysAsList(techs);
			if ("orguser".equals(entityName)) {
				cri = new Criteria(Column.getColumn("SDUser", "USERID"), list.toArray(), QueryConstants.IN);		
			}
			else {
				cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), list.toArray(), QueryConstants.IN);
			}
		} else {
			cri = super.getCriteriaForLogicalSites(userID, entityName);
		}
		return cri;
	}
	
	/**
	 * True when the roles include the point of contact role or any other requester role.
	 */
	public boolean isRequesterPocOrAccountManager(JSONArray associatedRoles) throws Exception{
		boolean toReturn = false;
		boolean isPointOfContact = isRequesterPoc(associatedRoles);
		if(isPointOfContact || isRequesterAccountManager(associatedRoles)){
			toReturn = true;
		}
		return toReturn;
	}
	
	/**
	 * Any role from getAllowedRolesForRequester except SDPointOfContact counts. Example: roles
	 * holding only ViewWorkLog make this true.
	 */
	public boolean isRequesterAccountManager(JSONArray associatedRoles) throws Exception{
		boolean toReturn = false;
		ArrayList<String> allowedRoles = getAllowedRolesForRequester();
		allowedRoles.remove("SDPointOfContact");
		isDataExistInInput(getRoleId("SDAccountManager"), associatedRoles);
		
		for(String roleName : allowedRoles)
		{
			if(isDataExistInInput(getRoleId(roleName), associatedRoles)){
				toReturn = true;
				break;
			}
		}
		
		return toReturn;
	}
	
	public boolean isRequesterPoc(JSONArray associatedRoles) throws Exception{
		boolean toReturn = false;
		
		toReturn = isDataExistInInput(getRoleId("SDPointOfContact"), associatedRoles);
		
		return toReturn;
	}
	
	
	/**
	 * The list depends on which modules are enabled. ViewWorkLog, SDPointOfContact and
	 * SDAccountManager are added in every case.
	 */
	public ArrayList getAllowedRolesForRequester() throws Exception{
		ArrayList<String> list = new ArrayList<>();
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			list.add("ViewInventoryWS");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Reports")){
			list.add("ViewReports");
			list.add("CreateReports");
			list.add("ModifyReports");
			list.add("DeleteReports");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
			list.add("ViewProblems");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			list.add("ViewChanges");
		}
		list.add("ViewWorkLog");
		list.add("SDPointOfContact");
		list.add("SDAccountManager");
		
		return list;
	}
	
	public String[] getAdminRoles(){
		return new String[]  {"SDAdmin", "SDSiteAdmin", "SDAccountAdmin"};
	}
	
	/**
	 * True when the requester's account is the MSP organization's own account.
	 */
	protected boolean isOrganizationUser(Long userId) throws Exception{
		Long myOrgIncId = AccountUtil.getInstance().getMSPOrganization();
		Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
		return accountId.equals(myOrgIncId);
	}
	
	/**
	 * Builds one temp account object per mapped account, in the order of the cached list.
	 */
	public JSONArray getAssociatedAccountsAsJSONArrayForTechnician(long techId) throws Exception {
		Vector<Long> associatedAccountForTech = getTechnicianAccountMappingCache(techId);
		JSONArray associatedAccountJSONArray = new JSONArray();
		for(Long accountId : associatedAccountForTech) {
			EntityBeanObject temp = EntityBeanUtil.getTempObject("account", accountId);
			associatedAccountJSONArray.put(temp);
		}
		return associatedAccountJSONArray;
	}
	
	/**
	 * Uses the logged-in user, and gives false unless that user is a portal technician.
	 */
	public boolean isTechAssociatedWithAccount(Long accountId) throws Exception{
		Long techId = ServiceDeskUtil.getInstance().getUserId();
		boolean toReturn = false;
		if(techId != null && MDHUsers.getInstance().isPortalTechnician(techId)){
			toReturn = isTechAssociatedWithAccount(accountId, ServiceDeskUtil.getInstance().getUserId());
		}
		return toReturn;
	}
	
	/**
	 * False for a null account or technician, or for a user who is not a portal technician.
	 * Otherwise it checks for the account in the technician's cached list.
	 */
	public boolean isTechAssociatedWithAccount(Long accountId,Long techId) throws Exception {
		boolean toReturn = false;
		if(accountId != null && techId != null && MDHUsers.getInstance().isPortalTechnician(techId)){
			toReturn = getTechnicianAccountMappingCache(techId).contains(accountId);
		}
		return toReturn;
	}
	
	/**
	 * A cache miss or an empty cached list leads to a query, so a technician with no accounts is
	 * queried again on every call. Rows are joined to AccountDefinition and sorted by ORG_NAME,
	 * then cached against the TechnicianAccountMapping table. A clone is returned, so callers can
	 * change it without touching the cached Vector.
	 */
	public Vector getTechnicianAccountMappingCache(long techId) throws Exception{
		Vector associatedAccountForTechVec = (Vector) CacheUtil.getFromCache("TECHNICIANACCOUNTMAPPING", techId);
		if(associatedAccountForTechVec==null || associatedAccountForTechVec.isEmpty())
		{
			List tableLst = new ArrayList(1);
			tableLst.add("TechnicianAccountMapping");
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
			sq.setCriteria(new Criteria(Column.getColumn("TechnicianAccountMapping","TECHNICIANID"),techId,QueryConstants.EQUAL));
			sq.addSelectColumn(Column.getColumn("TechnicianAccountMapping","*"));
			sq.addJoin(new Join("TechnicianAccountMapping","AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 1));
			sq.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
			DataObject userAccountDO = DataAccessUtil.getInstance().get(sq);
			associatedAccountForTechVec = new Vector();
			if(userAccountDO!=null && userAccountDO.containsTable("TechnicianAccountMapping")){
				Iterator userAccountItr =  userAccountDO.getRows("TechnicianAccountMapping");
				while(userAccountItr.hasNext()){
					associatedAccountForTechVec.add(((Row)userAccountItr.next()).getLong("ACCOUNTID"));
				}
			}
			CacheUtil.addToCache("TECHNICIANACCOUNTMAPPING", techId,associatedAccountForTechVec, tableLst);
		}
		Vector associatedAccountForTechClone = (Vector)associatedAccountForTechVec.clone();
		return associatedAccountForTechClone;
	}
	
	@Override
	protected void validateAndPreProcessChangeAsTechnicianOperation(long entityId, JSONObject inputJSON) throws Exception {
		// The parent's checks run first, then the organization-user rule.
		super.validateAndPreProcessChangeAsTechnicianOperation(entityId, inputJSON);
		validateChangeAsTechnicianOperation(entityId);
	}
	
	protected void validateAndPreProcessChangeAsUserOperation(Long techId) throws Exception {
		// A site admin cannot turn an account admin back into a user.
		if (isSiteAdmin(APIContext.getLoggedInUserId()) && isAccountAdmin(techId)) {
			throw new SDPAPIException("sdp.api.exception.cannot.change.sdaccountadmin.as.user", 4002, "change as user");
		}
	}
	
	/**
	 * Only users whose account is the MSP organization can become technicians.
	 */
	protected void validateChangeAsTechnicianOperation(long entityId) throws Exception{
		if (!isOrganizationUser(entityId)) {
			throw new SDPAPIException("sdp.msp.admin.requester.cannot.change.as.technician",4001,"Change_as_technician");
		}
	}
	
	@Override
	protected void siteScopingValidationForEditTechnician(Long userId) throws Exception {
		// Unapproved users skip the parent's site-scoping check.
		if (!isUnApprovedUser(userId))
			super.siteScopingValidationForEditTechnician(userId);
	}
	
	protected void changeAsTechnicianOperationBuildSpecific(long entityId) throws Exception{
		//Requester should no more be POC if he is made a technician
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDPointOfContact", entityId)){
			removePOCFromDB(new Long[] {entityId});
		}
	}
	
	/**
	 * Order of precedence: a user-given account, then the account of a user-given department, then
	 * any account already in the bean. Example: account 5 present but not user-given, with
	 * department 8 user-given, gives the account of department 8.
	 */
	public Long getAccountIdFromUserBean(EntityBeanObject newBean) throws Exception {
		Long currentUserAccountId = null;
		if (newBean != null) {
			boolean isAccountUserGiven = newBean.isUserGivenField("account");
			boolean isDepartmentUserGiven = newBean.isUserGivenField("department");
			boolean isAccountExist = this.jsonKeyExistCheck(newBean, "account");
			boolean isDepartmentExist = this.jsonKeyExistCheck(newBean, "department");
			if (isAccountExist && isAccountUserGiven) {
				currentUserAccountId = newBean.optJSONObject("account").optLong("id");
			} else if (isDepartmentExist && isDepartmentUserGiven) {
				long departmentId = newBean.getJSONObject("department").getLong("id");
				currentUserAccountId = getAccountForDepartment(departmentId);
			} else if (isAccountExist) {
				currentUserAccountId = newBean.getJSONObject("account").getLong("id");
			}
		}
		return currentUserAccountId;
	}
	
	/**
	 * Adds the site's account to the technician's associated accounts. associated_accounts is
	 * written into the input only when that account was missing.
	 */
	protected void modifyInputJsonForAssociateSiteToTech(JSONObject inputJSON, Long siteID, Long techId) throws Exception {
		long accountId = AccountUtil.getInstance().getAccountForSite(siteID);
		JSONArray associatedAccounts = getAssociatedAccountsAsJSONArrayForTechnician(techId);
		if (!isDataExistInInput(accountId, associatedAccounts)) {
			EntityBeanObject temp = EntityBeanUtil.getTempObject("account", accountId);
			associatedAccounts.put(temp);
			inputJSON.put("associated_accounts", associatedAccounts);
		}
	}
	
	/**
	 * The status is read from the first bean when beans are present, otherwise from the raw input.
	 * Only "block" and "unblock" are accepted, and anything else, missing included, gives error
	 * 4001.
	 */
	public APIResult blockUnblockRequester(APIRequest apiRequest) throws Exception {
		EntityBeanObject[] beanArr = apiRequest.inputData.getBeanObjectArrayInInput();
		JSONObject inputdata = beanArr!=null?beanArr[0]:((JSONObject)apiRequest.inputData.getInputJSON());
		APIResult result = null;
		if(jsonKeyExistCheck(inputdata,"status")){
			String status = inputdata.getString("status");
			if(status.equals("block")){
				result = blockUsers(apiRequest);
			}else if(status.equals("unblock")){
				result = unblockUsers(apiRequest);
			}else{
				throw new SDPAPIException(4001,"status");
			}
		}else{
			throw new SDPAPIException(4001,"status");
		}
		return result;
	}
	
	/**
	 * Each user gets its own transaction. Checks in order: the user must have an SDUser row, the
	 * caller must reach the user (site admin scope, or for a portal technician a logical-site
	 * match), the caller cannot block themselves, the admin rules below must allow it, and the
	 * user must be ACTIVE.
	 */
	public APIResult blockUsers(APIRequest apiRequest) throws Exception {
		List<Long> userIds=new ArrayList<>();
		if(apiRequest.inputData.getEntityIDs() != null){
			userIds = Arrays.asList(apiRequest.inputData.getEntityIDs());
		}
		if (apiRequest.inputData.getEntityId() != null){
			userIds.add(apiRequest.inputData.getEntityId());
		}
		EntityMessages messages = null;
		for(Long userId : userIds){
			try{
				apiRequest.beginTxn();
				messages = new EntityMessages(userId);
				DataObject userDO = (ServiceDeskUtil.getInstance()).getUserFromLRUCache(userId);
				boolean isActiveUser = false;
				if (!userDO.containsTable("SDUser")) {
					throw new SDPAPIException("sdp.api.user.unauthorized.to.block.user", 4002);
				}
				isActiveUser = ((String) userDO.getFirstValue("SDUser", "STATUS")).equals("ACTIVE");
				if (!isSiteAdminAllowedForUser(userId) && !(isPortalTechnician(userId) && isTechniciansMatchWithLogicalSites(APIContext.getLoggedInUserId(), userId))) {
					throw new SDPAPIException("sdp.api.user.unauthorized.to.block.user", 4002);
				} else if (APIContext.getLoggedInUserId().equals(userId)) {
					throw new SDPAPIException("sdp.api.user.unauthorized.to.block.user", 4002);
				} else if (!isAdminPrivilegedToBlockOrUnblockUser(userId)) {
					throw new SDPAPIException("sdp.common.noprivilege",4002);
				} else if (!isActiveUser) {
					throw new SDPAPIException("sdp.api.user.cannot.block.alreadyblock.user", 4001, "org_user_status");
				}
				blockUser(userId, userDO);
				apiRequest.commitTxn();
			}catch(Exception e){
				e.printStackTrace();
				logger.log(Level.INFO,"UserId : "+userId);
				logger.log(Level.INFO,"Exception while blocking user : "+e.getMessage());
				messages.addFailure(e);
			}
			finally{
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * adminId is the target user. A site admin who is not an account admin cannot block or unblock
	 * SDAdmin or account admin holders. An account admin cannot block or unblock SDAdmin holders.
	 * Everything else is allowed.
	 */
	public boolean isAdminPrivilegedToBlockOrUnblockUser(Long adminId) throws Exception{
		
		boolean isLoggedInUserAccountAdmin = isAccountAdmin(APIContext.getLoggedInUserId());
		boolean isLoggedInUserSiteAdmin = isSiteAdmin(APIContext.getLoggedInUserId());
		boolean isGivenUserSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", adminId);
		boolean isGivenUserAccountAdmin = isAccountAdmin(adminId);
		boolean toReturn = true;
		
		//has only site admin privilege but trying to block or unblock an SD admin or account admin
		if (isLoggedInUserSiteAdmin && (isGivenUserSDAdmin || isGivenUserAccountAdmin)) {
			toReturn = false;
		}
		else if (isLoggedInUserAccountAdmin && isGivenUserSDAdmin) {
			toReturn = false;
		}
		
		return toReturn;
	}
	
	@Override
	protected void updateSDPUserToDC(DataObject dObj, EntityBeanObject inputJSON, EntityBeanObject oldBean) throws Exception {
		Boolean isEnabledDCLogin =((UserBean) inputJSON).getEnableDCLogin();
		String dcRole =((UserBean) inputJSON).getDCRole();
		if (MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) {
			super.updateSDPUserToDC(dObj, inputJSON, oldBean);
		} else if (isEnabledDCLogin) {
			try {
				if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")
						&& dcRole != null
						&& (dcRole.equalsIgnoreCase("DCAdmin") || dcRole.equalsIgnoreCase("DCGuest"))) {
					Properties props = new Properties();
					convertUserDetailsToProps(props, dObj, inputJSON);
					if (oldBean != null && oldBean != JSONObject.NULL) {
						JSONObject jObj = oldBean.optJSONObject("domain");
						if (jObj != null && jObj.has("name")) {
							props.put("oldDomainName", jObj.optString("name"));
						}
					}
					DCBundlingUtil.getInstance().updateSDPUserToDC("Save", props, dObj);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, " Excpetion while updating SDP user to DC : ", e);
				throw e;
			}
		}
	}
	
	/**
	 * Copies the user's ID, login, domain ("" when absent), email, phone and password data into
	 * props. The hash and salt go in only for bcrypt or MD5 rows, with "algorithm" set to "1" for
	 * MD5 and "2" for bcrypt. Users without DC login are marked isHiddenUser.
	 */
	private void convertUserDetailsToProps(Properties props, DataObject userDO, EntityBeanObject inputJSON) throws Exception {
		Row aaaUserRow = null;
		Long techID = null;
		String userName = null;
		Object domainName = null;
		if (userDO.containsTable("AaaUser")) {
			aaaUserRow = userDO.getRow("AaaUser");
			techID = (Long) aaaUserRow.get("USER_ID");
		}

		props.put("userID", techID);
		props.put("userName", inputJSON.optString("login_name"));
		JSONObject domainObj = inputJSON.optJSONObject("domain");
		if (domainObj != null) {
			props.put("userDomain", domainObj.optString("name"));
		} else {
			props.put("userDomain", "");
		}

		Row aaaPassRow = userDO.getFirstRow("AaaPassword");
		if (aaaPassRow != null && aaaPassRow.get("PASSWORD") != null
				&& ("bcrypt".equals(aaaPassRow.get("ALGORITHM")) || "MD5".equals(aaaPassRow.get("ALGORITHM")))) {
			props.put("bpassword", aaaPassRow.get("PASSWORD"));
			props.put("bsalt", aaaPassRow.get("SALT"));
			if ("MD5".equals(aaaPassRow.get("ALGORITHM"))) {
				props.put("algorithm", "1");
			} else {
				props.put("algorithm", "2");
			}
		}

		if (aaaPassRow != null) {
			props.put("createdtime", aaaPassRow.get("CREATEDTIME"));
		}
		props.put("email", inputJSON.opt("email_id"));
		props.put("phNumber", inputJSON.opt("phone"));
		UserBean bean = (UserBean) inputJSON;
		Boolean isEnabledDCLogin = bean.getEnableDCLogin();
		if (isEnabledDCLogin) {
			props.put("role", bean.getDCRole());
		} else {
			props.put("isHiddenUser", "true");
		}
	}
	
	/**
	 * An account admin is anyone with SDAccountAdmin.
	 */
	public boolean isAccountAdmin(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin", userId);
	}

	/**
	 * A user with both SDSiteAdmin and SDAccountAdmin counts only as an account admin.
	 */
	public boolean isSiteAdmin(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin", userId) && !isAccountAdmin(userId);
	}
	
	/**
	 * Limits the domain list to domains mapped to any of the logged-in user's accounts through AD,
	 * shared-domain or LDAP mappings. With no accounts it merges an ID IN null criterion.
	 */
	public Criteria modifyCriteriaForAllDomainAllowedValues(Criteria baseCrit) throws Exception {
		Vector associatedAccIdsOfLoggedInUser = getInstance().getTechnicianAccountMappingCache(ServiceDeskUtil.getInstance().getUserId());
		if(associatedAccIdsOfLoggedInUser.size()> 0){
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AllDomainInfo"));
			sql.addJoin(new Join("AllDomainInfo", "DomainAccountMapping", new String[]{ "AD_ID"}, new String[]{ "DOMAINID"}, 1));
			sql.addJoin(new Join("AllDomainInfo", "SharedDomainAccMapping", new String[]{ "AD_ID"}, new String[]{ "DOMAINID"}, 1));
			sql.addJoin(new Join("AllDomainInfo", "LDAPAccountMapping", new String[]{ "LDAP_ID"}, new String[]{ "LDAPID"}, 1));
			sql.addSelectColumn(Column.getColumn("AllDomainInfo","ID"));
			Criteria crit = new Criteria(Column.getColumn("DomainAccountMapping","ACCOUNTID"), associatedAccIdsOfLoggedInUser.toArray(), QueryConstants.IN);
			crit = crit.or(new Criteria(Column.getColumn("SharedDomainAccMapping","ACCOUNTID"), associatedAccIdsOfLoggedInUser.toArray(), QueryConstants.IN));
			crit = crit.or(new Criteria(Column.getColumn("LDAPAccountMapping","ACCOUNTID"), associatedAccIdsOfLoggedInUser.toArray(), QueryConstants.IN));
			sql.setCriteria(crit);
			DerivedColumn dc = new DerivedColumn("ID", sql);
			baseCrit = APIFrameworkUtil.mergeCriteria(baseCrit,	new Criteria(Column.getColumn("AllDomainInfo", "ID"),dc, QueryConstants.IN));
		}else{
			baseCrit = APIFrameworkUtil.mergeCriteria(baseCrit,	new Criteria(Column.getColumn("AllDomainInfo", "ID"),null, QueryConstants.IN));
		}
		return baseCrit;
	}
	
	/**
	 * Removes the user's login rows, sets STATUS to BLOCKED in SDUser and PortalUsers where the
	 * cached object has them, drops CAB membership, email cache entries, reporting and approval
	 * links and roles, and clears the technician table caches. unblockUser resets only the
	 * statuses and the technician caches.
	 */
	private void blockUser(Long userId, DataObject userDO) throws Exception {
		MDHUsers.getInstance().removeAccountIdCache(userId);
		Criteria deleteLoginCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(deleteLoginCriteria);
		if (userDO.containsTable("SDUser")) {
			Criteria statusUpdateCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("SDUser");
			updateQuery.setCriteria(statusUpdateCriteria);
			updateQuery.setUpdateColumn("STATUS", "BLOCKED");
			ResourcesUtil.getInstance().update(updateQuery);
		}
		if (userDO.containsTable("PortalUsers")) {
			Criteria statusUpdateCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("PortalUsers");
			updateQuery.setCriteria(statusUpdateCriteria);
			updateQuery.setUpdateColumn("STATUS", "BLOCKED");
			ResourcesUtil.getInstance().update(updateQuery);
		}
		if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			Criteria cabMemberDeleteCriteria = new Criteria(Column.getColumn("CABMembers", "USERID"), userId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(cabMemberDeleteCriteria);
		}
		if (userDO.containsTable("AaaContactInfo")) {
			Iterator itr = userDO.getRows("AaaContactInfo");
			while (itr.hasNext()) {
				Row contactRow = (Row) itr.next();
				String email = (String) contactRow.get("EMAILID");
				if (email != null && !email.isEmpty()) {
					// Emails are cached in lower case, so they are evicted in lower case.
					CacheUtil.removeFromLRUCache("EMAIL_USERID_CACHE", email.toLowerCase());
				}
			}
		}
		if (userId != null) {
			UserAdminUtil.getInstance().updateReportingto(new Long[] { userId });
			updateDeptHead(new Long[] { userId });
			deleteHelpdeskOwners(new String[] { String.valueOf(userId) });
			deleteUserApprovalMapping(new Long[] { userId });
		}
		RoleUtils.getInstance().deleteUserRoles(new Long[] { userId });
		if (isPortalTechnician(userId)) {
			ArrayList tables = new ArrayList();
			tables.add("PortalTechnicians");
			tables.add("Queue_Technician");
			tables.add("UserSiteMapping");
			tables.add("TECHNICIANSTATUS");
			tables.add("TechUnavailability");
			CacheManager.getCacheRepository().removeCachedData(tables);
		}
	}
	
	/**
	 * Each user gets its own transaction. The reach check is the same as in blockUsers, but there
	 * is no self check and no admin-hierarchy check. The user must currently be BLOCKED.
	 */
	public APIResult unblockUsers(APIRequest apiRequest) throws Exception {
		List<Long> userIds = new ArrayList<>();
		if (apiRequest.inputData.getEntityIDs() != null) {
			userIds = Arrays.asList(apiRequest.inputData.getEntityIDs());
		}
		if (apiRequest.inputData.getEntityId() != null) {
			userIds.add(apiRequest.inputData.getEntityId());
		}

		EntityMessages messages = null;
		for (Long userId : userIds) {
			try {
				apiRequest.beginTxn();
				messages = new EntityMessages(userId);
				DataObject userDO = (ServiceDeskUtil.getInstance()).getUserFromLRUCache(userId);
				boolean isBlockedUser = false;
				if (!userDO.containsTable("SDUser")) {
					throw new SDPAPIException("sdp.api.user.unauthorized.to.unblock.user", 4002);
				}
				isBlockedUser = ((String) userDO.getFirstValue("SDUser", "STATUS")).equals("BLOCKED");
				if (!isSiteAdminAllowedForUser(userId) && !(isPortalTechnician(userId) && isTechniciansMatchWithLogicalSites(APIContext.getLoggedInUserId(), userId))) {
					throw new SDPAPIException("sdp.api.user.unauthorized.to.unblock.user", 4002);
				} else if (!isBlockedUser) {
					throw new SDPAPIException("sdp.api.user.cannot.unblock.alreadyunblock.user", 4001, "org_user_status");
				}
				unblockUser(userId);
				apiRequest.commitTxn();
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.INFO, "UserId : " + userId);
				logger.log(Level.INFO, "Exception while unblocking user : " + e.getMessage());
				messages.addFailure(e);
			} finally {
				apiRequest.er.addMessages(messages);
				apiRequest.endTxn();
			}
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Sets STATUS to ACTIVE in SDUser and PortalUsers without checking which rows exist. For
	 * portal technicians the technician table caches are cleared.
	 */
	public void unblockUser(Long userID) throws Exception {
		Criteria statusUpdateCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL);
		UpdateQuery updateQuery = new UpdateQueryImpl("SDUser");
		updateQuery.setCriteria(statusUpdateCriteria);
		updateQuery.setUpdateColumn("STATUS", "ACTIVE");
		ResourcesUtil.getInstance().update(updateQuery);
		
		statusUpdateCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL);
		updateQuery = new UpdateQueryImpl("PortalUsers");
		updateQuery.setCriteria(statusUpdateCriteria);
		updateQuery.setUpdateColumn("STATUS", "ACTIVE");
		ResourcesUtil.getInstance().update(updateQuery);
		
		if (isPortalTechnician(userID)) {
			ArrayList tables = new ArrayList();
			tables.add("PortalTechnicians");
			tables.add("Queue_Technician");
			tables.add("UserSiteMapping");
			tables.add("TECHNICIANSTATUS");
			tables.add("TechUnavailability");
			CacheManager.getCacheRepository().removeCachedData(tables);
		}
	}
	
	/**
	 * True as soon as any associated_sites entry has an id other than -1. Example: ids [-1, 5]
	 * give true, and [-1] gives false.
	 */
	public boolean isAssociatedSitesOtherThanDefaultSiteAvailable(JSONObject jObj) throws SDPAPIException {
		boolean toReturn = false;
		if (this.jsonKeyExistCheck(jObj, "associated_sites")) {
			JSONArray associatedSites = jObj.getJSONArray("associated_sites");
			for (int index = 0; index<associatedSites.length();index++){
				Long id = associatedSites.getJSONObject(index).getLong("id");
				if (id != -1l ){
					toReturn = true;
					break;
				}
			}
		}
		return toReturn;
	}
	
	@Override
	public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject entityJSON, Entity entity, ListInfo listInfo) throws Exception {
		Long entityId = entityJSON.getId();
		if (entity.getName().equals("user") && MDHUsers.getInstance().isPortalRequester(entityId)) {
			List<String> userRoles = ServiceDeskUtil.getInstance().getRolesForUser(entityId);
			entityJSON.put("is_point_of_contact", userRoles.contains("SDPointOfContact"));
			entityJSON.put("is_account_manager", !userRoles.contains("SDPointOfContact") && userRoles.contains("SDAccountManager"));
		}
		super.transformEntityJSONForGet(apiRequest, entityJSON, entity, listInfo);
	}
	
	@Override
	public void modifyMetaInfo(JSONObject toReturn, String entityName, APIRequest apiRequest) throws Exception {
		super.modifyMetaInfo(toReturn, entityName, apiRequest);
		JSONObject temp = toReturn.getJSONObject("fields");
		if (temp.has("department")) {
			JSONObject deptObj = temp.getJSONObject("department");
			deptObj.put("mandatory", true);
			temp.put("department", deptObj);
		}
		if (ServiceDeskUtil.isMSPLicense()) {
			if (temp.has("domain")) {
				temp.remove("domain");
			}
			if (temp.has("user_location")) {
				temp.remove("user_location");
			}
		}
		toReturn.put("fields", temp);
	}
	
	/**
	 * Errors from the MSP desk util are printed and ignored, so the user JSON is left as that util
	 * left it.
	 */
	protected void modifyServletUserJson(DataObject userDO, Row row, List<String> searchOptions, HashMap userJson) {
		try {
			MSPFactory.getMSPDeskUtil().modifyGetAllUserJson(userDO, row, searchOptions, userJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public List<String> getDefaultIncludedAPIKeys(Boolean isTechnicianLogin) throws Exception{
		List<String> apiKeys = super.getDefaultIncludedAPIKeys(isTechnicianLogin);
		apiKeys.add("account");
		return apiKeys;
	}

	@Override
	public List<String> getDefaultExcludedAPIKeys(Boolean isTechnicianLogin) throws Exception{
		List<String> apiKeys = super.getDefaultExcludedAPIKeys(isTechnicianLogin);
		if (!isTechnicianLogin) {
			apiKeys.add("associated_accounts");
			if (ServiceDeskUtil.isMSPLicense()) {
				apiKeys.add("all_domain");
			}
		}
		return apiKeys;
	}
	
	public void modifyAllowedAPIKeysForUserSelect2(Set<String> allowedKeys) {
		allowedKeys.add("account.name");
	}
	
	@Override
	public void addOrUpdateUserPartialDataToUserLRUCache(EntityBeanObject userBean) throws Exception{
		super.addOrUpdateUserPartialDataToUserLRUCache(userBean);
		EntityBeanObject userPartialData = (EntityBeanObject) CacheUtil.getFromLRUCommonCache("USER_PARTIAL_DATA", userBean.getId());
		if (userPartialData != null) {
			if (userBean.has("account") && !userBean.isNull("account")) {
				JSONObject account = userBean.getJSONObject("account");
				if (account.has("id") && !account.isNull("id")) {
					userPartialData.put("account_id", account.getLong("id"));
				}
			}
			if (userBean.has("org_user_status")) {
				userPartialData.put("org_user_status", userBean.getString("org_user_status"));
			}
			CacheUtil.addToLRUCommonCache("USER_PARTIAL_DATA", userBean.getId(), userPartialData, new ArrayList<>());
		}
	}
	
	@Override
	public void deleteUserPartialDataToUserLRUCache(Long userId,String anonymizeName) throws Exception{
		super.deleteUserPartialDataToUserLRUCache(userId,anonymizeName);
		EntityBeanObject userPartialData = (EntityBeanObject) CacheUtil.getFromLRUCommonCache("USER_PARTIAL_DATA", userId);
		if (userPartialData != null) {
			userPartialData.put("org_user_status", "RESIGNED");
			userPartialData.put("account_id", JSONObject.NULL);
			CacheUtil.addToLRUCommonCache("USER_PARTIAL_DATA", userId, userPartialData, new ArrayList<>());
		}
	}
	@Override
	protected Criteria getCriteriaUniqueIdentifier(JSONObject jObj) throws Exception {
		Criteria crit =  super.getCriteriaUniqueIdentifier(jObj);
		Long userId = jObj != null && jObj.has("id") ? jObj.getLong("id") : null;
		if(!jObj.isNull("account") && (userId == null || (userId != null && MDHUsers.getInstance().isPortalRequester(userId)))){
			JSONObject accJSON = jObj.getJSONObject("account");
			Long accountID = accJSON.getLong("id");
			Criteria accCrit =  new Criteria(Column.getColumn("RequesterAccountMapping","ACCOUNTID"),accountID,QueryConstants.EQUAL);
			SelectQuery subQuery=new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
			subQuery.addSelectColumn(Column.getColumn("TechnicianAccountMapping","TECHNICIANID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("TechnicianAccountMapping","ACCOUNTID"), accountID,QueryConstants.EQUAL));    
			DerivedColumn dc=new DerivedColumn("TECHNICIANID",subQuery);
			Criteria accountBasedScoping= new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc, QueryConstants.IN);
			accCrit = accCrit.or(accountBasedScoping);
			crit = mergeCriteria(crit, accCrit);
		}
		return crit;
	}
}
