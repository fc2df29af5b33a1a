/*
 * Runs the base list-info validation, then copies AccountName, account_id and tab_name from the
 * caller's list info into the list info the form holds afterward; callers reach it through a
 * lazily created shared instance.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPInputValidations extends SDInputValidations{

	private static final Logger LOGGER = Logger.getLogger(MSPInputValidations.class.getName());

	private static MSPInputValidations mspInputValidation = null;

	public static synchronized MSPInputValidations getInstance() {
		if (mspInputValidation == null) {
			mspInputValidation = new MSPInputValidations();
		}
		return mspInputValidation;
	}

	@Override
	protected void checkListInfo(SDPAPIForm apiForm) throws Exception {
		
		// Read before the base check so these three keys carry over to whatever list-info object
		// the base leaves on the form; when the caller sent no list info, nothing is copied.
		JSONObject apiListInfo = apiForm.getListInfoJson();
		super.checkListInfo(apiForm);
		JSONObject finalListInfo = apiForm.getListInfoJson();
		
		if (apiListInfo != null && apiListInfo.has("AccountName"))
		{
			finalListInfo.put("AccountName", apiListInfo.get("AccountName"));
		}
		if (apiListInfo != null && apiListInfo.has("account_id"))
		{
			finalListInfo.put("account_id", apiListInfo.get("account_id"));
		}
		if (apiListInfo != null && apiListInfo.has("tab_name"))
		{
			finalListInfo.put("tab_name", apiListInfo.get("tab_name"));
		}
		apiForm.setListInfoJson(finalListInfo);
	}
}
