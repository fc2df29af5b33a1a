/*
 * Adds multi-account checks to change validation. validateAndPreProcess resolves the change's
 * account, checks the template against it, settles the site (validated, read from the bean or
 * defaulted) and checks the requester against that site and account. For the change_to_change_role
 * subentity it instead checks a role's user against the account of the parent change. validate
 * reads the account and site IDs from the bean and checks the change manager, assets and category
 * against them before the inherited checks run. Both paths share validateUserAndSiteAssociation,
 * which accepts a user by ID or resolves one by name or email.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPChangeTemplateUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;

import org.json.JSONObject;

public class MSPChangeValidator extends ChangeValidator {

    public static final String EMAIL_ID = "email_id";
    /**
     * One static helper instance is shared by every validator of this class.
     */
    private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();

	public MSPChangeValidator(Entity entity) throws Exception
	
	{
		super(entity);
	}
	
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
        String entityName = apiRequest.entity.getName();

        // Role subentity requests skip the account checks here and go straight to the parent.
        if(!entityName.equals("change_to_change_role")) {
            boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);

            Long accountID = ((JSONObject) currentBean.getJSONObject("account")).getLong("id");
            // The change manager is then checked against these IDs when it is user-given or the
            // site changed. It must be a technician of the site, because the field is
            // technician-only.
            Long siteID = ((JSONObject) currentBean.getJSONObject("site")).getLong("id");

            //Change Manager
            validateUserAndSiteAssociation("change_manager", true, currentBean, accountID, siteID,
                    currentBean.isUserGivenField("change_manager") || (diff != null && diff.containsKey("site")), null);

            // On an add the assets are always checked; on an update they are checked only when
            // diff has an assets key.
            if(!isUpdateCall || diff.containsKey("assets")) {
                //Asset
                mspProjChgValidUtil.validateAssetsVsAccount(currentBean.optJSONArray("assets"), accountID);
            }

            // Same rule for category: always checked on an add, and on an update only when diff
            // has a category key.
            if(!isUpdateCall || diff.containsKey("category")) {
                //Category
                mspProjChgValidUtil.validateCategoryAndAccount(currentBean.getEntityBeanObject("category"), accountID);
            }
        }

		return super.validate(diff, currentBean, apiRequest);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean,
			EntityBeanObject newBean) throws Exception 
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
        String entityName = apiRequest.entity.getName();
        if(entityName.equals("change_to_change_role")) {
            //subentity of type role
            if(newBean.isUserGivenField("role")) {
                //change role
                Long changeID = (Long) APIFrameworkUtil.getEntityIDMap(apiRequest).get("change");
                // The role's user is checked against the account that owns the change whose ID
                // comes from the request path. No site is passed, so a user given by ID can only
                // pass as a requester valid for that account.
                Long accountID = AccountUtil.getInstance().getAccountForChange(changeID);

                validateRoleAndUserAssociation(newBean, accountID, null);
            }
            super.validateAndPreProcess(oldBean, newBean);
            // Returning here keeps role requests out of the change-level account, site and
            // requester logic below.
            return;
        }

        boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE); //PUT
        boolean isAccountNotGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("account", newBean);
        // True only for an add whose account is absent or null; an update never counts here.
        boolean isAccountNotUserGivenInAdd = !isUpdateCall && isAccountNotGivenOrNull;
        boolean isSiteNotUserGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("site", newBean);

        //Account, then Account vs Template
        Long accountID = mspProjChgValidUtil.validateAndGetEntityAccountID(1, oldBean, newBean, isUpdateCall);
        MSPChangeTemplateUtil.getInstance().validateAccountAndTemplate(accountID, newBean.getEntityBeanObject("template"), this.entity);

        Long siteID;
        // With a POST that names an account, the site is validated or defaulted against that
        // account. With a POST that has no account, the site ID is read straight from the bean,
        // which needs a site object to be present.
        if(!isAccountNotUserGivenInAdd) {
            //validate the site against the account; the site id is needed for the requester check
            siteID = validateChangeAccountAndSite(accountID, newBean, isUpdateCall);
        } else {
            //POST and account not user given
            siteID = newBean.getJSONObject("site").getLong("id");
        }

        //For POST where both account and site are not given, skip user vs. site vs account validation, since we only want to set default value
        boolean skipRequesterValidation = isAccountNotUserGivenInAdd && isSiteNotUserGivenOrNull;
        // Skipped only for an add that lacks both account and site, where defaults are filled
        // rather than user input checked. Even when called, the check runs only if the requester
        // was user-given.
        if(!skipRequesterValidation) {
            validateUserAndSiteAssociation("change_requester", false, newBean, accountID, siteID,
                    newBean.isUserGivenField("change_requester"), null);
        }

		super.validateAndPreProcess(oldBean, newBean);
	}
	
	/**
	 * Picks the site ID in one of three ways: a user-given site is validated against the account;
	 * an update keeps the bean's site; an add without a site gets one from
	 * setDefaultSiteForEntity.
	 */
	protected Long validateChangeAccountAndSite(Long accountID, EntityBeanObject newBean, boolean isUpdateCall) throws Exception 
	{
		Long siteID = null;

        if(newBean.isUserGivenField("site")) {
            //site given in add/put
            siteID = mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);
        } else if (isUpdateCall) {
            //PUT
            siteID = newBean.getJSONObject("site").getLong("id");
        } else {
            //POST (site not given)
            siteID = mspProjChgValidUtil.setDefaultSiteForEntity(newBean, accountID);
        }
		
		return siteID;
	}

    /**
     * Does nothing unless userGivenField is true and the field holds a non-null object.
     * displayName only changes which field is named in the error.
     */
    protected void validateUserAndSiteAssociation(String fieldName, boolean isTechnicianOnlyField,
                                                  EntityBeanObject newBean, Long accountID, Long siteID,
                                                  boolean userGivenField, String displayName) throws Exception
    {
        if(displayName == null) {
            displayName = fieldName;
        }

        if(userGivenField) {
            JSONObject userJSON = newBean.optJSONObject(fieldName);
            if(userJSON != null && (!JSONObject.NULL.equals(userJSON))) {
                Long userID = null;
                if(userJSON.has("id")) {
                    userID = userJSON.getLong("id");
                    // A user given by ID passes if it is a technician of the site, or, for fields
                    // that are not technician-only, a requester valid for the account. For
                    // example, a requester from another account who is not a technician at the
                    // site fails with 4001.
                    if(!((siteID != null && MSPDeskUtil.getInstance().getTechniciansForSite(siteID).containsKey(userID)) ||
                            (!isTechnicianOnlyField && MSPProjectUtil.getInstance().validateRequesterAndAccount(userID, accountID, true)))) {
                        throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, displayName);
                    }
                } else if(!isTechnicianOnlyField && (userJSON.has("name") || userJSON.has(EMAIL_ID))) {
                    String userName = userJSON.has("name") ? userJSON.optString("name") : null;
                    String userMail = userJSON.has(EMAIL_ID) ? userJSON.optString(EMAIL_ID) : null;

                    userID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, userName, null, accountID, userMail);

                    userJSON.put("id", userID);
                    newBean.put(fieldName, userJSON);
                }

                // Catches a failed name or email lookup. It also catches a technician-only field
                // given without an id, because userID then stays null.
                if(userID == null) {
                    throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, displayName);
                }
            }
        }
    }

    protected void validateRoleAndUserAssociation(EntityBeanObject roleBean, Long accountID, Long siteID) throws Exception {
       // Returns at once when label_id holds a non-null value; only entries without one have their
       // user checked.
       if(!roleBean.isNull("label_id")) {
            return;
        }

        String roleName = null;
        JSONObject roleDefn = roleBean.getJSONObject("role");
        if (roleDefn.has("name")) {
            roleName = roleDefn.getString("name");
        } else if (roleDefn.has("id")){
            // A role given by ID is mapped to its display name, which only labels the error.
            roleName = (String) CMQueryUtil.getInstance().getRoleIdVsDisplayName().get(roleDefn.optLong("id"));
        }

        // The user is always treated as user-given and may be a requester, matched by ID, name or
        // email.
        validateUserAndSiteAssociation("user", false, roleBean, accountID, siteID, true, roleName);
    }

}
