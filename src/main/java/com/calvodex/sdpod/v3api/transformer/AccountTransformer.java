/*
 * Shapes account JSON for the v3 API for each request. After the base transformation it trims
 * fields by license and by the caller's roles, corrects the attachment flag under MDH, lets the
 * account helper adjust component data, and appends global account groups.
 * removeFieldsFromResponse asks getFieldsToShow for a mode and keeps only the keys that mode
 * allows. Everything after the base call needs a current request from APIContext.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class AccountTransformer extends EntityTransformer {
    private static Logger logger = Logger.getLogger(AccountTransformer.class.getName());
    public AccountTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        // Every later step uses the request's user, flags or entity, so with no current request
        // only the base transformation applies.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest == null) {
            return;
        }
        if(ServiceDeskUtil.isSCPLicense()){
            AccountAPIUtil.getInstance().removeUnwantedFieldsForSCP(entityJson, apiRequest);
        }
        removeFieldsFromResponse(apiRequest, entityJson);
        // Only for the account entity itself under an MDH setup is a true has_attachments checked
        // against actual AccountAttachments rows.
        if(MDHSettings.getInstance().isMDHSetup() && "account".equalsIgnoreCase(apiRequest.entity.getName())) {
            boolean hasAttachments= entityJson.has("has_attachments") && !entityJson.isNull("has_attachments") &&  entityJson.getBoolean("has_attachments");
            if(hasAttachments){
                DataObject attDob=DataAccessUtil.getInstance().get("AccountAttachments",new Criteria(Column.getColumn("AccountAttachments","ACCOUNTID"), entityJson.getId(),0));
                // If this account id has no attachment rows, the flag is reset to false; a false
                // or missing flag is never looked up.
                if(attDob.isEmpty()){
                    entityJson.put("has_attachments",false);
                }
            }
        }
        AccountAPIUtil.getInstance().handleResponseForAccountComponent(entityJson,apiRequest);
        // Global account groups are appended to the groups the account already lists; an empty
        // global list leaves the field untouched.
        if(entityJson.has("account_group")){
            JSONArray accountGroups = (JSONArray)entityJson.optJSONArray("account_group");
            JSONArray globalAGs = MSPAccountGroupUtil.getInstance().getGlobalAGs();
            if(!globalAGs.isEmpty()){
                accountGroups.putAll(globalAGs);
                entityJson.put("account_group",accountGroups);
            }
        }
    }
    /**
     * An external, non-system caller without ViewAccounts gets confFields if they hold
     * ViewAccountInfo and IdAndName otherwise; every other caller gets confFields when the helper
     * says only configured fields should show, else all.
     */
    private String getFieldsToShow(APIRequest apiRequest) throws Exception{
        String fieldsToShow = "IdAndName";
        if(!apiRequest.isInternalReq && !ServiceDeskUtil.getInstance().isSystemUserInAPI()
                && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts",apiRequest.userId)) {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo",apiRequest.userId)){
                fieldsToShow = "confFields";
            }
        }
        else if(AccountAPIUtil.getInstance().showOnlyConfiguredFields(apiRequest)) {
            fieldsToShow = "confFields";
        }
        else {
            fieldsToShow = "all";
        }
        return fieldsToShow;
    }
    private void removeFieldsFromResponse(APIRequest apiRequest, EntityBeanObject entityJson) throws Exception {
        // List responses (auth info marked isGetList) are not trimmed here; only single-record
        // responses are.
        if(apiRequest == null || (apiRequest.authInfo != null && apiRequest.authInfo.isGetList)) {
            return;
        }
        String fieldsToShow = getFieldsToShow(apiRequest);
        if("all".equals(fieldsToShow)) {
            return;
        }
        // The allowed keys are the configured account fields plus the fixed id, name, ciid,
        // accountudf_fields and advisory in confFields mode, or just id and name in IdAndName
        // mode.
        LinkedHashSet<String> confFields;
        if("confFields".equals(fieldsToShow)) {
            confFields = AccountUtil.getInstance().getConfiguredAccFieldsForAPI();
            confFields.add("id");
            confFields.add("name");
            confFields.add("ciid");
            confFields.add("accountudf_fields");
            confFields.add("advisory");
        }
        else {
            confFields = new LinkedHashSet<>();
            if("IdAndName".equals(fieldsToShow)) {
                confFields.add("id");
                confFields.add("name");
            }
        }
        if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ViewInventoryWS")) {
            confFields.add("dcmsp");
        }
        // Drops every top-level key absent from the allowed set; e.g. in IdAndName mode an account
        // with id, name and description keeps only id and name.
        entityJson.keySet().removeIf(key -> !((LinkedHashSet<String>)confFields).contains(key));
        // Custom fields are filtered against the same set, so a UDF key survives only if it is
        // listed among the configured fields.
        if(entityJson.has("accountudf_fields") && !entityJson.getJSONObject("accountudf_fields").isEmpty()) {
            entityJson.getJSONObject("accountudf_fields").keySet().removeIf(key -> !((LinkedHashSet<String>) confFields).contains(key));
        }
        if(entityJson.has("accountudf_fields") && entityJson.getJSONObject("accountudf_fields").isEmpty()) {
            entityJson.remove("accountudf_fields");
        }
    }
}
