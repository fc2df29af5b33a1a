/*
 * Gives typed access to the MSP parts of a V3 request bean, which is itself a JSON object.
 * References such as account, site, template and account contract are read and written through
 * MSPAPIUtil's id/name sections. Flags and lists go directly through put and opt.
 * isChangeAccountAction looks at the API request of the current context, not at the bean.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/** A request with its account, site, account contract and billing flags. */
public class MSPWorkOrder extends WorkOrder {

	public Long getAccountID() {
		return MSPAPIUtil.getReferEntityID(this, MSPWorkOrderConstants.ACCOUNT);
	}

	public void setAccountID(Long accountID) {
		MSPAPIUtil.setReferEntityID(this, MSPWorkOrderConstants.ACCOUNT, "account", accountID);
	}

	public String getAccountName() {
		return (String) MSPAPIUtil.getSectionValue(this, MSPWorkOrderConstants.ACCOUNT, "name");
	}

	public String getSiteName() {
		return (String) MSPAPIUtil.getSectionValue(this, "site", "name");
	}

	public Long getTemplateID() {
		return MSPAPIUtil.getReferEntityID(this, "template");
	}

	public Long getServiceCategoryID() {
		return MSPAPIUtil.getReferEntityID(this, "service_category");
	}

	public Long getAccountcontractID() {
		return MSPAPIUtil.getReferEntityID(this, MSPWorkOrderConstants.ACCOUNTCONTRACT);
	}

	public void setAccountcontractID(Long contractID) {
		MSPAPIUtil.setReferEntityID(this, MSPWorkOrderConstants.ACCOUNTCONTRACT, "accountcontract", contractID);
	}

	/** null when the request does not say. */
	public Boolean getIsBillableRequest() {
		Object value = opt(MSPWorkOrderConstants.IS_BILLABLE_REQUEST);
		// The value is read through its text with Boolean.valueOf, so "TRUE" gives true and "yes"
		// gives false. An absent value and a JSON null both give null.
		return (value == null || JSONObject.NULL.equals(value)) ? null : Boolean.valueOf(value.toString());
	}

	public void setIsRequestContractApplicable(boolean applicable) {
		put(MSPWorkOrderConstants.IS_REQUEST_CONTRACT_APPLICABLE, applicable);
	}

	public void setStrikeRequest(boolean strike) {
		put("strike_request", strike);
	}

	public JSONArray getAssets() {
		return optJSONArray("assets");
	}

	public void setAssets(JSONArray assets) {
		// An explicit JSON null keeps the key present, where org.json would drop the key on a
		// plain null.
		put("assets", assets == null ? JSONObject.NULL : assets);
	}

	public JSONObject getClosureInfo() {
		JSONObject closureInfo = optJSONObject("closure_info");
		// The empty object returned when the key is absent is not put on the bean, so changes to
		// it are not kept.
		return closureInfo == null ? new JSONObject() : closureInfo;
	}

	public JSONArray getEmailTO() {
		return optJSONArray("email_to");
	}

	/** True while the request runs the change_account operation. */
	public boolean isChangeAccountAction() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		return apiRequest != null && MSPWorkOrderConstants.CHANGE_ACCOUNT.equals(apiRequest.convenienceOperationName);
	}
}
