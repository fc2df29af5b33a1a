/*
 * Adds account awareness to the request template API handler for the multi-account licence. It
 * hides account fields from requesters and adds the template's account and account-group
 * associations to template details. It narrows allowed field values to the template's accounts,
 * and it reads, updates and deletes approval workflows for each account of catalog templates,
 * where account id 0 or a null ACCOUNTID stands for the all-accounts workflow. copyTemplate swaps
 * in a cloned thread-local resource map whose entry "17" carries the account associations as a
 * request wrapper. It restores the original map afterwards, and saveUserGroups reads its account
 * ids from that same "17" entry. A single shared instance is handed out by getInstance.
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.MSPServiceTemplateUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each override first calls the parent implementation and then adds or replaces account-specific
 * data, except updateApprovalConfigurations, which either delegates or does its own work.
 */
public class MSPRequestTemplateAPIHandler extends RequestTemplateAPIHandler {

    /**
     * Protected, so outside callers go through getInstance, while subclasses can still extend the
     * handler.
     */
    protected MSPRequestTemplateAPIHandler() {
    }
    /**
     * Created lazily on the first getInstance call and shared by every later caller.
     */
    private static MSPRequestTemplateAPIHandler tempHandler = null;

    /**
     * The method is synchronized so that two threads making the first call concurrently cannot
     * both see null and create two instances.
     */
    public static synchronized MSPRequestTemplateAPIHandler getInstance() throws Exception {
        if (tempHandler == null) {
            tempHandler = new MSPRequestTemplateAPIHandler();
        }
        return tempHandler;
    }

    /**
     * Requesters should not see account associations, so the three account keys that
     * getTemplateDetails adds are removed after the parent's own removals.
     */
    @Override
    protected void removeFieldsForRequester(JSONObject reqTempJSON) {
        super.removeFieldsForRequester(reqTempJSON);
        reqTempJSON.remove("available_accounts");
        reqTempJSON.remove("associated_accounts");
        reqTempJSON.remove("select_allaccounts");
    }
    
    /**
     * Builds on the parent's template JSON. Any exception is printed and swallowed, so callers
     * always get at least the parent's JSON, possibly without the account keys.
     */
    @Override
    public JSONObject getTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId) {
        JSONObject templateJSON = super.getTemplateDetails(reqTempForm, tempDO, tempId);
        try {
            JSONArray assocAccountJSON = new JSONArray();
            JSONArray availAccountJSON = new JSONArray();
            JSONArray assocAccountGroupJSON = new JSONArray();
            JSONArray availAccountGroupJSON = new JSONArray();
            // Defaults used without an MSP licence: the template counts as open to all accounts,
            // with empty account lists.
            boolean allaccounts = true;
                     
            if (ServiceDeskUtil.isMSPLicense()) {
                MSPAGMappingUtil agMappingUtil = MSPAGMappingUtil.getInstance("request_template");
                JSONObject templateAccountJSON = agMappingUtil.getTemplateAccountJSON(tempId);
                
                // Account groups are read only for a logged-in user holding the HelpdeskConfig
                // role, and the check at the output step repeats this so other users never get the
                // group keys.
                if(ServiceDeskUtil.getInstance().getUserId() !=null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
                     assocAccountGroupJSON = templateAccountJSON.getJSONArray("associated_account_groups");
                     availAccountGroupJSON = templateAccountJSON.getJSONArray("available_account_groups");
                }
                allaccounts = templateAccountJSON.getBoolean("checkall"); 
                availAccountJSON = templateAccountJSON.getJSONArray("available_accounts");
                // When checkall is set, associated accounts mirror the available ones, so the
                // client sees every available account as selected.
                assocAccountJSON =  (allaccounts) ? availAccountJSON : templateAccountJSON.getJSONArray("associated_accounts");
                          }
            if(ServiceDeskUtil.getInstance().getUserId() !=null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
                   templateJSON.put("associated_account_groups",assocAccountGroupJSON);
                   templateJSON.put("available_account_groups",availAccountGroupJSON);
            }
           
            templateJSON.put("available_accounts", availAccountJSON);
            templateJSON.put("associated_accounts", assocAccountJSON);
            templateJSON.put("select_allaccounts", allaccounts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateJSON;
    }

    /**
     * Replaces the site, category, group and user_groups lists in the parent's allowed_values with
     * lists scoped to the template's accounts.
     */
    @Override
    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, boolean isService, Object templateID, Long serviceId, String userType, String mode) throws Exception {
        JSONObject json = super.get_AllowedValues_MetaInfo(reqTempForm, isService, templateID, serviceId, userType, mode);
        JSONObject allowedValuesJSON = json.getJSONObject("allowed_values");
        // templateID may be any object; its string form must parse as a long, or a
        // NumberFormatException propagates.
        ArrayList accIDList = MSPDeskUtil.getInstance().getAccountsForTemplate(Long.parseLong(templateID.toString()));
        Long[] accountId = null;
        boolean isGlobal = false;
        // Only the first null entry is removed. A list holding just [null] then becomes empty, so
        // the template is treated as global and accountId stays null.
        if (accIDList != null && accIDList.contains(null)) {
            accIDList.remove(null);
        }
        if (accIDList != null && !accIDList.isEmpty()) {
            accountId = (Long[]) accIDList.toArray(new Long[]{});
        } else {
            isGlobal = true;
        }
        JSONArray siteJSONArray = new JSONArray();
        // Sites are loaded only for exactly one account. For example, [5] yields account 5's
        // sites, while [5, 7] or a global template yields an empty site list.
        if (accountId != null && accountId.length == 1) {
            siteJSONArray = AccountUtil.getInstance().getSiteJSONForAccount(accountId, true);
        }
        JSONObject siteJSON = new JSONObject();
        allowedValuesJSON.put("site", siteJSONArray);

        // accountId is null for a global template and is passed through as is to this lookup and
        // to the ones below.
        JSONArray catJSONArray = AccountUtil.getInstance().getCategoriesForAccount(accountId);
        JSONObject catJSON = new JSONObject();
        allowedValuesJSON.put("category", catJSONArray);

        // Only the support-group lookup is told whether the template is global.
        JSONArray groupJSONArray = AccountUtil.getInstance().getSupportGroupForAccount(accountId, isGlobal);
        JSONObject groupJSON = new JSONObject();
        allowedValuesJSON.put("group", groupJSONArray);
        
        JSONArray usergroupJSONArray = AccountUtil.getInstance().getUserGroupsForAccount(accountId);
        JSONObject userGroupJSON = new JSONObject();
        allowedValuesJSON.put("user_groups", usergroupJSONArray);
        
        // allowedValuesJSON is the object held inside json, so the puts above already changed
        // json; this line stores the same object again.
        json.put("allowed_values", allowedValuesJSON);
      return json;
    }

    /**
     * Returns the approvers, approval settings and allowed approvers of one service template for
     * one account, with account 0 meaning the all-accounts workflow.
     */
    public JSONObject getApprovalConfigurations(ServiceTemplateForm servTempForm, Long entityId, JSONObject inputJson) throws Exception {
        JSONObject returnJSON = new JSONObject();

        JSONObject approvalJSON = new JSONObject();
        ArrayList paramList = new ArrayList();
        paramList.add("common.approval.configurations");
        try {
            Long servTemplateId = entityId;
            // 0 means all accounts and is the default when the input has no approval_accountid.
            Long accountId = 0L;
            String accountName = null;
            if(inputJson!=null && inputJson.has("approval_accountid")){
                accountId = inputJson.getLong("approval_accountid");
            }
            // Comparing a Long with the long literal unboxes it, so the comparison is by value and
            // not by reference.
            if(accountId!=0L){
                accountName = AccountUtil.getInstance().getAccountName(accountId);
            } else {
                // For all accounts there is no account name, so the label comes from the resource
                // bundle built for the form's user.
                SDResourceBundle bnd = new SDResourceBundle(servTempForm.getUserId());
                accountName = bnd.getString("sdp.msp.common.allAccounts");
            }
             // The same accountId, including 0 for all accounts, is passed to all three lookups,
             // so they describe the same workflow.
             JSONArray approvalLevelJson = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(servTemplateId,accountId);
             approvalJSON.put("approval_levels", approvalLevelJson);
             
             JSONObject approvalConfigJSON = MSPServiceCatalogUtil.getInstance().getApprovalConfigurations(servTemplateId,accountId); 
             approvalJSON.put("approval_configurations", approvalConfigJSON);
             
             JSONArray allowedApprovers =  MSPServiceTemplateUtil.getInstance().getAccountApprovers(accountId);
             approvalJSON.put("allowed_approvers", allowedApprovers);
            
            JSONObject accountJson = new JSONObject();
            accountJson.put("id", accountId);
            accountJson.put("name", accountName);
            // The input gives the account as a plain number, but the output returns it as an
            // object holding id and name.
            approvalJSON.put("approval_accountid", accountJson);
           
            returnJSON.put("request_templates", approvalJSON);
            String msgkey = "api.fetched.success"; 
            servTempForm.setResponseObj(msgkey, "success", paramList, null);
            return returnJSON;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Deletes the approval workflows of the given accounts for one template. Entries of
     * account_ids may carry an id, or a name that is resolved by a lowercase lookup across
     * portals.
     */
    public void deleteApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId,JSONObject inputJson ) throws Exception {
        ArrayList paramList = new ArrayList();
        paramList.add("sdp.admin.changetemplate.workflow");
        if(inputJson!=null&&inputJson.has("account_ids")){
            try {
                JSONArray accountArr = inputJson.getJSONArray("account_ids");
                ArrayList<Long> accountIds = new ArrayList<>();
                // Each element is cast to JSONObject; a non-object element throws
                // ClassCastException, which the outer catch turns into the error response.
                accountArr.forEach(accountobj->{
                    Long accountId = null;
                    JSONObject account = (JSONObject)accountobj;
                    if(account.has("id")){
                        // optLong gives 0 for a non-numeric id, and 0 is then read below as the
                        // all-accounts workflow.
                        accountId = account.optLong("id");
                    } else {
                        String accountName = account.optString("name");
                        try {
                            accountId = AccountUtil.getInstance().getAccountIdAcrossPortalInLowerCase(accountName);
                        } catch (Exception ex) {
                            Logger.getLogger(MSPRequestTemplateAPIHandler.class.getName()).log(Level.SEVERE, "Exception occurred while get account id for a account: {0}", accountName);
                        }
                    }
                    if(accountId!=null) accountIds.add(accountId);
                });
                // The all-accounts workflow is stored with a null account, so one 0 id is swapped
                // for null. For example, [0, 12] becomes [12, null].
                if(accountIds.remove((Long) 0L)){
                    accountIds.add(null);
                }
               MSPServiceCatalogUtil.getInstance().deleteWorkflow(templateId, accountIds.toArray());
               servTempForm.setResponseObj("api.deleted.success", "success", paramList, null);
            } catch (Exception e) {
                Logger.getLogger(MSPRequestTemplateAPIHandler.class.getName()).log(Level.SEVERE, "Exception occurred while try to delete workflows: {0}", inputJson);
                servTempForm.setResponseObj("msp.common.exception.delete", "error", paramList, null);
            }
        } else {
            // Without account_ids nothing is deleted and a failure response is set.
            servTempForm.setResponseObj("api.deleted.failure", "failure", paramList, null);
        }
       
    }
    
    /**
     * Splits the accounts a template can serve into those with a ServiceTempAccMapping row,
     * meaning a configured workflow, and those without one. Ids are returned as strings.
     */
    public JSONObject gerApprovalConfiguredAccs (Long templateId) throws Exception{
        ArrayList accountIds = MSPDeskUtil.getInstance().getAccountsForTemplate(templateId);
        HashMap notConfiguredAccountsMap = AccountUtil.getInstance().getAllAccounts(Boolean.TRUE, Boolean.TRUE);
        // A template limited to certain accounts shrinks the map to those ids through its key set,
        // while a null list keeps every account.
        if(accountIds!=null){
            notConfiguredAccountsMap.keySet().retainAll(accountIds);
        }
        DataObject workflows = DataAccessUtil.getInstance().get("ServiceTempAccMapping", new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, 0));
        ArrayList<JSONObject> configuredAccs = new ArrayList<>();
        if(!workflows.isEmpty()){
            Stream<Row> rowsStream = workflows.getRowsAsStream("ServiceTempAccMapping");
            rowsStream.forEach(row->{
                JSONObject account1 = new JSONObject();
                Long accountId = row.getLong("ACCOUNTID");
                // The row with a null ACCOUNTID is the all-accounts workflow and is reported as id
                // "0".
                if(accountId == null){
                    account1.put("id", "0");
                    account1.put("name", "All Accounts");
                } else {
                    account1.put("id", accountId.toString());
                    // The name is looked up before removal. An account missing from the map gives
                    // a null name, and org.json's put with a null value leaves the name key out.
                    account1.put("name", notConfiguredAccountsMap.get(accountId));
                    //Remove the account from all accounts
                    notConfiguredAccountsMap.remove(accountId);
                }
                configuredAccs.add(account1);
            });
        }
        ArrayList<JSONObject> notConfiguredAccs = new ArrayList<>();
        // Whatever is left in the map has no mapping row. For example, template accounts {5, 7}
        // with rows for null and 5 give configured [0, 5] and non-configured [7].
        for(Object entry: notConfiguredAccountsMap.entrySet()){
            Map.Entry accEntry = (Map.Entry) entry;
            JSONObject account = new JSONObject();
            account.put("id", accEntry.getKey().toString());
            account.put("name", accEntry.getValue().toString());
            notConfiguredAccs.add(account);
        }
        JSONObject result = new JSONObject();
        result.put("configured_accounts",configuredAccs);
        result.put("non_configured_accounts",notConfiguredAccs);
        JSONObject returnJSON = new JSONObject();
        returnJSON.put("request_templates", result);
        return returnJSON;
    }

    /**
     * Only catalog (service) templates use workflows for each account; any other template is
     * handed to the parent unchanged.
     */
    @Override
    public void updateApprovalConfigurations(ServiceTemplateForm servTempForm,Long templateId, JSONObject inputJson) throws Exception {
        Boolean isServTemp = WOTemplateUtil.getInstance().isCatalogTemplate(templateId);
        if(!isServTemp){
            super.updateApprovalConfigurations(servTempForm, templateId, inputJson);
            return;
        }

        JSONObject approvalConf = inputJson.getJSONObject("approval_configurations");
        JSONArray approvalLevels = inputJson.optJSONArray("approval_levels");
        // isServTemp is always true at this point, so levels are checked whenever they are
        // present.
        if (isServTemp && approvalLevels != null) { // No need to validate this in case of request or incident template
            ArrayList<String> mandField = new ArrayList<>(Arrays.asList("level", "approvers"));
            for (int i = 0; i < approvalLevels.length(); i++) {
                JSONObject approvalObj = approvalLevels.getJSONObject(i);
                // Returns without updating anything as soon as a level lacks its level or
                // approvers field.
                if (!checkMandatoryFields(servTempForm, mandField, approvalLevels.getJSONObject(i), "ApprovalLevels")) {
                    return;
                }
                JSONObject approverList = approvalObj.getJSONObject("approvers");
                int level = approvalObj.getInt("level");
                // Only level 1 may have no approvers; any other level needs at least one org role
                // or user, or the update is rejected with that level's display name.
                if (approverList.getJSONArray("org_roles").length() == 0 && approverList.getJSONArray("users").length() == 0 && level != 1) {
                    List paramList = new ArrayList();
                    paramList.add(approvalObj.optString("display_name"));
                    servTempForm.setResponseObj("missing.approver.for.level.err.msg", "error", paramList, null);
                    return;
                }
            }
        }
        // getLong throws when approval_accountid is absent, so a missing account aborts the update
        // before anything is written.
        Long accountId = inputJson.getLong("approval_accountid");

        // An absent or JSON-null sla gives a null slaId; otherwise its string form is parsed, so
        // "12" and 12 both give 12.
        Object sla_Id = inputJson.has("sla")?inputJson.get("sla"):JSONObject.NULL;
        Long slaId = sla_Id != JSONObject.NULL ? new Long(sla_Id.toString()) : null;
        // optBoolean yields false for any missing flag, so omitted settings are saved as false.
        Boolean assign_tech_after_approve = approvalConf.optBoolean("assign_tech_after_approve");
        Boolean all_should_approve = approvalConf.optBoolean("all_should_approve");
        Boolean any_can_approve = approvalConf.optBoolean("any_one_can_approve");
        Boolean autoApprovalNotification = approvalConf.optBoolean("approval_notification_on_create");
        HashMap approversMap = new HashMap();
        HashMap<Integer, String> approvalLevelDisplayNames = new HashMap<>();
        // Stage keys come from the array position, not from the level field. For example, index 0
        // with org role 3 and user 9 gives Stage1Approval -> ["3_orgRoleId", "9"], where the
        // suffix tells role ids apart from user ids.
        if(approvalLevels!=null){
            for(int j=0;j<approvalLevels.length();j++){
                JSONObject approversObj = approvalLevels.getJSONObject(j);
                JSONObject approvers = approversObj.getJSONObject("approvers");
                ArrayList<String> approversList = new ArrayList();
                JSONArray org_roles = approvers.getJSONArray("org_roles");
                int k = 0;
                for(;k<org_roles.length();k++){
                    String approverId = org_roles.getJSONObject(k).get("id").toString();
                    approversList.add(approverId+"_orgRoleId");
                }
                JSONArray users = approvers.getJSONArray("users");
                for(k = 0;k<users.length();k++){
                   String approverId = users.getJSONObject(k).get("id").toString();
                   approversList.add(approverId);
                }
                // An empty first level is skipped while the later levels keep their position-based
                // numbers; an empty later level ends the loop and drops every level after it. For
                // example, [empty, A, empty, B] stores only Stage2 from A.
                if(approversList.isEmpty()){
                    if(j==0){
                        continue;
                    } else {
                        break;
                    }
                }
                approversMap.put("Stage"+(j+1)+"Approval", approversList.toArray(new String[]{}));
                approvalLevelDisplayNames.put(j + 1, approversObj.optString("display_name"));

            }
        }
        Boolean deleteAllAccBassedWFs = Boolean.FALSE;
        if(inputJson.has("delete_all_account_based_wf")) {
            deleteAllAccBassedWFs = inputJson.getBoolean("delete_all_account_based_wf");
        }
        // Both ids are passed as strings built by concatenation, so account 0 is passed as "0".
        DataObject updatedTempDO = MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate(""+accountId, ""+templateId,slaId, autoApprovalNotification, all_should_approve, any_can_approve, assign_tech_after_approve, approversMap, approvalLevelDisplayNames, deleteAllAccBassedWFs);
        ArrayList paramList = new ArrayList();
        paramList.add("common.approval.configurations");
        servTempForm.setResponseObj("api.updated.success", "success", paramList, null);
        // The system log entry is written after the success response is set, so if logging throws,
        // the exception propagates even though the response already reports success.
        populateSysLogEntryForApprovalConfMSP(updatedTempDO, templateId);
    }
	
      
       /**
        * Reads the source template through the API, rebuilds its account associations as request
        * parameters, and runs the parent's copy with those parameters visible in the thread-local
        * map.
        */
       @Override
    public JSONObject copyTemplate(RequestTemplateForm reqTempForm, String realPath, Long serviceId, Long templateId, int copyCount, boolean copy_as_inactive, Long userId) throws Exception {
        HashMap thdResources = MSPThreadLocal.get();
        JSONObject returnJSON = null;
        try {
            JSONObject result = getTemplateAPI(reqTempForm, templateId, userId, "copyTemplate");
            JSONObject reqTemplates = result.getJSONObject("request_templates");
            Map inputMap = new HashMap<>();
            // getJSONArray throws when the fetched template has no associated_account_groups key,
            // which aborts the copy.
            JSONArray accountGroupArray = reqTemplates.getJSONArray("associated_account_groups");
            JSONArray accountIdArray = new JSONArray();
            Boolean isAllAccTemplate = Boolean.FALSE;
            // Accounts and the all-accounts flag are copied only when the template has no account
            // groups. With groups, the copy receives an empty account list and select_allaccounts
            // false.
            if (accountGroupArray.isEmpty()) {
                isAllAccTemplate = reqTemplates.getBoolean("select_allaccounts");
                JSONArray accountArray = (JSONArray) reqTemplates.get("associated_accounts");
                for (int i = 0; i < accountArray.length(); i++) {
                    JSONObject accountJSON = (JSONObject) accountArray.get(i);
                    Long idValue = accountJSON.getLong("id");
                    accountIdArray.put(idValue);
                }
            }
            inputMap.put("associated_accounts", accountIdArray);
            inputMap.put("select_allaccounts", isAllAccTemplate);
            JSONArray accountGroupIdArray = new JSONArray();
            for (int i = 0; i < accountGroupArray.length(); i++) {
                JSONObject accountGroupJSON = accountGroupArray.getJSONObject(i);
                accountGroupIdArray.put(accountGroupJSON.getLong("id"));
            }
            inputMap.put("associated_account_groups", accountGroupIdArray);
            SDRequestWrapper reqWrapper = SDFormUtil.getInstance().loadMapToRequestWrapper(inputMap,false);
            // HashMap.clone is a shallow copy, so the original map is left untouched for the
            // restore in finally, while its values are shared with the clone.
            HashMap newResources = (HashMap) thdResources.clone();
            // "17" holds the request wrapper in the thread-local resources
            newResources.put("17",reqWrapper);
            MSPThreadLocal.set(newResources);
            returnJSON = super.copyTemplate(reqTempForm, realPath, serviceId, templateId, copyCount, copy_as_inactive, userId); 
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Restoring the map even on failure keeps the copy's request wrapper from leaking into
            // later work on the same thread.
            MSPThreadLocal.set(thdResources);
       }
        return returnJSON;
    }
    
    /**
     * Forces a field to be disallowed in two cases, asset when the Assets module is off and site
     * under an SCP licence; otherwise the caller's value is returned.
     */
    public Boolean fieldNotAllowedCheck(String fieldName, boolean fieldNotAllowed)throws Exception{
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && "asset".equals(fieldName))
        {
        return true;
        }
        if(ServiceDeskUtil.isSCPLicense() && "site".equals(fieldName))
        {
        return true;
        }
      return fieldNotAllowed;  
      
    }
    
    /**
     * Delegates directly to the service catalog utility with the same arguments.
     */
    public JSONArray getAccountsUserGroups(Object templateID, JSONObject inputJson) throws Exception {
       return MSPServiceCatalogUtil.getInstance().getAccountsUserGroups(templateID, inputJson);
    }

    /**
     * Maps each stage number to its name from the TempAccToApproveMapping rows of the given data
     * object, and falls back to the parent when no object is given. When two rows share a stage,
     * the later row wins.
     */
    @Override
    public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId, DataObject templateConfiguredApprsDO) throws Exception {
        if(templateConfiguredApprsDO==null){ return super.getApprovalLevelDisplayName(templateId, templateConfiguredApprsDO);}
        HashMap<Integer, String> approvalLevelNamesMap = new HashMap<>();
        Iterator iter = templateConfiguredApprsDO.getRows("TempAccToApproveMapping");
        while(iter.hasNext()){
            Row tempAccApprRow = (Row)iter.next();
            approvalLevelNamesMap.put(Integer.parseInt(tempAccApprRow.get("STAGEID").toString()), tempAccApprRow.getString("STAGENAME"));
        }
        return approvalLevelNamesMap;
    }


    /**
     * Runs only for templates shown to requesters: the selected groups are replaced by the list
     * getRemainingUserGroups returns for the selected groups and accounts, and the parent always
     * saves the result.
     */
    @Override
    public void saveUserGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        //based on the user group select the default remaining user groups if all account based calling this method
        if (reqTempForm.getShowToRequester()) {
            JSONArray userGroups = reqTempForm.getSelectedUserGroupsId();
            ArrayList<String> groups = convertJSONArraytoList(reqTempForm, userGroups, "id");
            // Reads the request wrapper that copyTemplate, or whatever else fills entry "17",
            // placed in the thread-local resources.
            SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
            String accountIdStr = request.getParameter("selectedAccountIds");
            
            if (accountIdStr == null && request.getParameter("associated_accounts") != null) { //for dynamic copy form account would be coming as array
                
                accountIdStr = request.getParameter("associated_accounts");
                
                if(accountIdStr != null){                
                    // Bracket stripping turns an array string such as "[5,7]" into "5,7" for the
                    // split below.
                    accountIdStr = accountIdStr.replaceAll("\\[", "").replaceAll("\\]", ""); 
                }
                
            }
            // With no account ids the selection is left as it came in, and the parent saves it
            // unchanged.
            if (accountIdStr != null && !accountIdStr.isEmpty()) {
                String[] accountIdStrArr = accountIdStr.split(",");
                ArrayList<Long> accounts = new ArrayList(accountIdStrArr.length);
                for (String accountId : accountIdStrArr) {
                    // Each piece must be a bare number; a piece with a space, such as " 7" from
                    // "5, 7", makes new Long throw.
                    accounts.add(new Long(accountId));
                }
                String[] defaultAG = MSPUserGroupUtil.getInstance().getRemainingUserGroups(groups.toArray(new String[]{}), accounts);
                userGroups = new JSONArray();
                for (String userGroupId : defaultAG) {
                    userGroups.put(new Long(userGroupId));
                }
                reqTempForm.setSelectedUserGroupsId(userGroups);
            }
        }
        super.saveUserGroups(reqTempForm, tempDO);
    }
     /**
      * Writes an admin system log entry describing the saved approval settings. It takes them from
      * the first ServiceTempAccMapping row of the updated data object and names the account, or
      * says all accounts when ACCOUNTID is null.
      */
     private void populateSysLogEntryForApprovalConfMSP(DataObject templateDO, Long templateId) throws Exception {
        StringBuffer templateInfo = new StringBuffer();
        templateInfo.append("Template Name: \"" + ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId) + "\"\n");
        Row mappingRow = templateDO.getRow("ServiceTempAccMapping");    
        if (mappingRow.get("ACCOUNTID") != null) {
            // getFirstValue reads ACCOUNTID from the same first row checked above, so both lines
            // refer to the same account.
            Long accountId = (Long) templateDO.getFirstValue("ServiceTempAccMapping", "ACCOUNTID");
            templateInfo.append("Approval configuration updated for the account : \"" + AccountUtil.getInstance().getAccountName(accountId) + "\""+"\n");
        } else {
            templateInfo.append("Approval configuration for all accounts is updated" + "\n");
        } 
        templateInfo.append("All approvers must approve the Service Request: \"" + mappingRow.get("ALLSHOULDAPPROVE") + "\"" + "\n");
        templateInfo.append("Apply first approval action: \"" + mappingRow.get("FIRSTRESPONSE") + "\"" + "\n");
        templateInfo.append("Send approval notification automatically when a Service Request is raised: \"" + mappingRow.get("AUTOAPPROVAL") + "\"" + "\n");
        templateInfo.append("Assign technician only after Service Request approval: \"" + mappingRow.get("ASSIGNTECHIFAPPROVED") + "\"" + "\n");
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template - Approval Configurations", templateInfo.toString(), "", 2, 2);
    }
}
