/*
 * Checks and adjusts account input before the inherited validation runs. validateAndPreProcess
 * picks its checks from the request's operation (ADD or UPDATE) and from the license checks in
 * ServiceDeskUtil, then calls super last. Updates are checked field by field through
 * EntityBeanUtil.getDiff, while adds inspect the new bean directly and fill in defaults. The
 * request held in APIContext is shared state: default-site handling writes the chosen site name
 * into it as a transient value, and the login web URL check reads a transient flag from it. A
 * broken rule ends the call with an SDPAPIException carrying a message key, a code and the
 * offending field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountValidationUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountEntityValidator extends DefaultEntityValidator {

	private static final Logger LOGGER = Logger.getLogger(AccountEntityValidator.class.getName());

	public AccountEntityValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		// The request comes from APIContext rather than a parameter, and its operation is read at
		// once, so a null request would fail on the next line.
		APIRequest apiRequest = APIContext.getAPIRequest();
        // Default-site handling runs before every other step on MSP adds, so default_site is
        // already removed from the bean when the add checks and super see it.
        if (apiRequest.operation == EntityOperation.ADD && ServiceDeskUtil.isMSPLicense()) {
			validateDefaultSiteJSONFromBean(newBean, apiRequest);
		}

		if (ServiceDeskUtil.isMSPLicense() && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE)) {
			AccountAPIUtil.getInstance().renameUDFHolderName(newBean, "accountudf_fields", "ci_accountci_fields");
		}
        if(apiRequest.operation == EntityOperation.UPDATE) {
        	// copy_to_portal is parsed from its toString, so a Boolean true or the string "true"
        	// in any case enables it; any other value, such as "yes", counts as false.
        	boolean isCopyToPortal = false;
        	if(apiRequest.getTransientValue("copy_to_portal") != null) {
        		isCopyToPortal = Boolean.parseBoolean(apiRequest.getTransientValue("copy_to_portal") .toString());
        	}
        	// The inactive test reads oldBean, the stored state, so an inactive account refuses
        	// every update with code 4007 unless copy_to_portal is true.
        	if(!isCopyToPortal && AccountAPIUtil.getInstance().isInactiveAccountBean(oldBean)){
            	throw new SDPAPIException("sdp.msp.account.inactive.noedit",4007);
            }
        	// Bulk updates are screened before the per-field update checks, so a bulk change to a
        	// restricted field fails with the bulk error rather than a field error.
        	if(apiRequest.isBulkOperation()) {
				handleBulkOperation(oldBean, newBean);
			}
        	validateEntityForUpdate(oldBean, newBean, apiRequest);
        }
        if(apiRequest.operation == EntityOperation.ADD) {
        	validateEntityForAdd(newBean, apiRequest);
        }
		super.validateAndPreProcess(oldBean, newBean);
	}

	private void handleBulkOperation(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

		// Only fields whose values differ appear in the diff, so resending an unchanged name
		// passes; the error always lists all five fields, whichever one changed.
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		if(diff.containsKey("name") || diff.containsKey("supportmailaddress") ||
           diff.containsKey("loginurl") || diff.containsKey("domain_name") ||
		   diff.containsKey("loginweburl")){
			throw new SDPAPIException("sdp.msp.account.api.bulkupdate.unsupported.fields",4001, "name | supportmailaddress | loginurl | domain_name | loginweburl");
		}
	}

	/**
	 * Checks run in a fixed order and the first failure wins; a request changing both inactive and
	 * status reports inactive.
	 */
	protected void validateEntityForUpdate(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception{
		
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
        Long accId = apiRequest.inputData.getCurrentEntityID();

        // Under the SCP license, updating an account that AccountUtil reports as the MSP
        // organization is refused as an invalid id.
        if(ServiceDeskUtil.isSCPLicense() && AccountUtil.getInstance().isMSPOrganization(accId)){
            throw new SDPAPIException("sdp.api.invalid.fields",4001,"id");
		}
		if(diff.containsKey("inactive")) {
			throw new SDPAPIException("sdp.api.invalid.fields",4001,"inactive");
		}
		if(diff.containsKey("status")) {
			throw new SDPAPIException("sdp.api.invalid.fields",4001,"status");
		}
		if(diff.containsKey("name")) {
			FieldDiff nameField = diff.get("name");
			validateAccountName(nameField.getNewValue().toString(), accId.toString());
		}
		if(diff.containsKey("domain_name")) {
			FieldDiff domainField = diff.get("domain_name");
			// The cast expects the new domain_name value to be a JSONArray; any other type throws
			// ClassCastException instead of an API error.
			JSONArray domains = (JSONArray) domainField.getNewValue();
			validateEmailDomains(domains, accId);
		}
		if(diff.containsKey("loginurl")) {
			FieldDiff loginUriField = diff.get("loginurl");
			validateLoginURL(loginUriField.getNewValue().toString());
		}
		if(ServiceDeskUtil.isMSPLicense() && (diff.containsKey("loginweburl")) ){
			FieldDiff loginWebUrl = diff.get("loginweburl");
			validateLoginWebURL(loginWebUrl.getNewValue().toString(), apiRequest);
		}
		// default_site may change only under the SCP license; under any other license a change is
		// refused.
		if( !ServiceDeskUtil.isSCPLicense() && (diff.containsKey("default_site")) ){
			throw new SDPAPIException("sdp.api.invalid.fields",4001,"default_site");
		}
	}

	protected void validateEntityForAdd(EntityBeanObject newBean, APIRequest apiRequest) throws Exception{

		// name is required on add, and "0" stands in for the account id because the account has no
		// id yet.
		if(!newBean.has("name")) {
			throw new SDPAPIException("sdp.msp.admin.account.namejserror",4012,"name");
		}
		validateAccountName(newBean.get("name").toString(), "0");
		if(newBean.has("inactive")) {
			throw new SDPAPIException("sdp.api.invalid.fields",4001,"inactive");
		}
		if(newBean.has("status")) {
			throw new SDPAPIException("sdp.api.invalid.fields",4001,"status");
		}
		// A missing or null logo becomes "Default", so both logo keys are always set after an add;
		// a given value must be exactly "Default" or "Custom", case included.
		if(newBean.has("log_logo") && !newBean.isNull("log_logo")) {
			validateHeaderAndLoginLogo(newBean.getString("log_logo"), "log_logo");
		} else {
			newBean.put("log_logo", "Default");
		}
		if(newBean.has("head_logo") && !newBean.isNull("head_logo")) {
			validateHeaderAndLoginLogo(newBean.getString("head_logo"), "head_logo");
		} else {
			newBean.put("head_logo", "Default");
		}
		if(newBean.has("domain_name") && !newBean.isNull("domain_name")) {
			// The account id is null on add, unlike the update path, which passes the current id.
			validateEmailDomains(newBean.getJSONArray("domain_name"), null);
		}
		if(newBean.has("loginurl") && !newBean.isNull("loginurl")) {
			validateLoginURL(newBean.getString("loginurl"));
		}
		if(ServiceDeskUtil.isMSPLicense() && (newBean.has("loginweburl") && !newBean.isNull("loginweburl")) ) {
			validateLoginWebURL(newBean.getString("loginweburl"), apiRequest);
		}
	}
	
	private void validateDefaultSiteJSONFromBean(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {

		// Under the SCP license default_site is dropped without any check.
		if(ServiceDeskUtil.isSCPLicense()) {
			newBean.remove("default_site");
			return;
		}
		// Without default_site the site name falls back to "Common Site"; with {"name":"  "} or no
		// name key the request fails.
		String siteName  = "Common Site";
		if(newBean.has("default_site")) {
			// getJSONObject throws a JSONException when default_site is not an object, for example
			// a JSON null.
			JSONObject siteObj = newBean.getJSONObject("default_site");
			if(!siteObj.has("name")) {
				throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[]{"default_site"}, 4001, "default_site");
			}
			siteName = siteObj.getString("name");
			if((siteName == null || "".equals(siteName.trim()))) {
				throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[]{"default_site"}, 4001, "default_site");
			}
		}
		// The site name leaves the bean and travels in the request as default_site_name_in_input,
		// so later processing must read it from there.
		apiRequest.setTransientValue("default_site_name_in_input", siteName);
		newBean.remove("default_site");
	}
	
	private void validateAccountName(String accName, String accId) throws Exception {
		// Only empty or all-whitespace names are refused; accName must be non-null because trim is
		// called on it.
		if("".equals(accName.trim())) {
			throw new SDPAPIException("sdp.msp.admin.account.namejserror",4012,"name");
		}
	}

	private void validateHeaderAndLoginLogo(String logo, String field) throws Exception {
		if(!("Default".equals(logo) || "Custom".equals(logo))) {
			throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[]{field}, 4001, field);
		}
	}

	private void validateEmailDomains(JSONArray domains, Long accId) throws Exception {
		// A null or empty array passes. For ["a.com","b.com","a.com"] the third element fails as
		// an input duplicate (4001) before any stored-domain lookup for it; matching is exact, so
		// "A.com" and "a.com" differ.
		if(domains != null && domains.length() > 0) {
			HashSet<String> uniqueDomains = new HashSet<String>();
			for (Object domain : domains) {
				String domainName = domain.toString();
				if(uniqueDomains.contains(domainName)) {
					throw new SDPAPIException("sdp.msp.account.duplicate.input.domain",4001, "domain_name");
				}
				// A domain that AccountValidationUtil finds already in use fails with 4008 and the
				// domain name as a message argument.
				if(AccountValidationUtil.getInstance().checkExistingDomainName(domainName, accId)) {
					throw new SDPAPIException("sdp.msp.account.duplicate.domain",new Object[] {domainName}, 4008, "domain_name");
				}
				uniqueDomains.add(domainName);
			}
		}
	}
	
	private void validateLoginURL(String newValue) throws Exception{
		if(AccountUtil.isValueInJSONArray(AccountUtil.MSP_RESERVED_KEY, newValue)) {
			throw new SDPAPIException("sdp.admin.loginurl.SDPMSPReserved",4001, "loginurl");
		}
	}

	private void validateLoginWebURL(String loginWebUri, APIRequest apiRequest) throws Exception {
		// The SDAdmin role is checked first, so a user without it gets 4002 even when the
		// dedicated-flow flag is set.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
			throw new SDPAPIException(4002);
		}

		// The login web URL may only be changed through the dedicated update flow
		if (apiRequest.getTransientValue("is_from_update_login_web_url") == null || !"true".equals(apiRequest.getTransientValue("is_from_update_login_web_url"))) {
			// The flag must be the string "true"; a Boolean true stored as the transient value is
			// not equal to it and is refused.
			throw new SDPAPIException(4001, "loginweburl");
		} else {
			// A URL equal to the service desk's own web URL, compared without case, is refused as
			// a duplicate.
			if (loginWebUri != null && loginWebUri.equalsIgnoreCase(ServiceDeskUtil.getInstance().getSDWebUrl())) {
				throw new SDPAPIException("sdp.msp.admin.account.addaccount.failure.duplicatesspurl", 4001, "loginweburl");
			}
		}

	}
}
