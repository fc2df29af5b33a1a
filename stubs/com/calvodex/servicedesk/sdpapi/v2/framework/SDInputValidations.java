// Stand-in for the service-desk platform's SDInputValidations: checks of an API call's input; its list_info keeps only the list keys the platform knows, with valid values. The class used is named in sdpapi-modules.properties.
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDInputValidations {

	private static Logger logger = Logger.getLogger(SDInputValidations.class.getName());

	private static SDInputValidations inputValidations = null;

	private static final String[] LIST_KEYS = {"row_count", "start_index", "page", "sort_field", "sort_order", "search_criteria", "search_fields", "filter_by", "fields_required", "get_total_count"};

	/** The input validations: the class named "inputvalidations" in sdpapi-modules.properties (through its own getInstance()), else this class. */
	public static synchronized SDInputValidations getInstance() {
		if (inputValidations == null) {
			String validationsClass = SDPAPIUtil.getRegistry().getProperty("inputvalidations");
			if (validationsClass != null) {
				try {
					inputValidations = (SDInputValidations) Class.forName(validationsClass.trim()).getMethod("getInstance").invoke(null);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to create the input validations " + validationsClass, e);
				}
			}
			if (inputValidations == null) {
				inputValidations = new SDInputValidations();
			}
		}
		return inputValidations;
	}

	/** Checks the input of a call. */
	public void validateInput(SDPAPIForm apiForm) throws Exception {
		if (apiForm.getListInfoJson() != null) {
			checkListInfo(apiForm);
		}
	}

	/**
	 * Replaces the call's list_info by one holding only the list keys (row_count, start_index, page,
	 * sort_field, sort_order, search_criteria, search_fields, filter_by, fields_required, get_total_count);
	 * row_count, start_index and page must be positive numbers, sort_order asc or desc.
	 */
	protected void checkListInfo(SDPAPIForm apiForm) throws Exception {
		JSONObject listInfo = apiForm.getListInfoJson();
		if (listInfo == null) {
			return;
		}
		JSONObject checked = new JSONObject();
		for (String key : LIST_KEYS) {
			if (listInfo.has(key)) {
				checked.put(key, listInfo.get(key));
			}
		}
		for (String key : new String[]{"row_count", "start_index", "page"}) {
			if (checked.has(key)) {
				try {
					if (Integer.parseInt(checked.get(key).toString().trim()) < 1) {
						throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					throw new SDPAPIException("Invalid value for list_info " + key);
				}
			}
		}
		if (checked.has("sort_order") && !"asc".equalsIgnoreCase(checked.get("sort_order").toString()) && !"desc".equalsIgnoreCase(checked.get("sort_order").toString())) {
			throw new SDPAPIException("Invalid value for list_info sort_order");
		}
		apiForm.setListInfoJson(checked);
	}
}
