/*
 * Injects account and site filters into report API list requests before handing them to the base
 * report utility. When an APIReportConfig is available, getAPIResponseObject makes sure a
 * list_info object exists and looks up the module's account and site fields. For each field that
 * has a configured filter id, it appends an "is" criterion on the field's id to search_criteria.
 * The changed input is then passed to the parent.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAPIReportUtil extends APIReportUtil{
    private static Logger logger = Logger.getLogger(MSPAPIReportUtil.class.getName());
    /**
     * These maps give a module a non-default field name; a module without an entry uses "account"
     * or "site".
     */
    private static Map<String, String> accountFieldMap = new HashMap<>();
    private static Map<String, String> siteFieldMap = new HashMap<>();

    static {
        initializeAccountAndSiteFieldMaps();
    }

    private static void initializeAccountAndSiteFieldMaps() {
    }

    private static class ObjectHolder
	{
		public static MSPAPIReportUtil instance = null;
		static {
			try {
				// The instance comes from the utility class registered under API_REPORT_UTIL, with
				// a direct instance as fallback when none is returned; if the lookup or the cast
				// throws, the error is logged and getInstance returns null.
				instance = (MSPAPIReportUtil)ServiceDeskUtil.getUtilClassInstance("API_REPORT_UTIL",null);
				if(instance == null){
					instance = new MSPAPIReportUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Unable to instantiate class for MSPAPIReportUtil:",e);
			}
		}
	}
	public static MSPAPIReportUtil getInstance(){
		return ObjectHolder.instance;
	}
    protected MSPAPIReportUtil(){

    }

    public JSONObject getAPIResponseObject(String subModuleName, JSONObject inputDataObj, Long userID, boolean isMetricsAPI, int row_count) throws Exception {
        APIReportConfig apiReportConfig= APIReportConfig.getInstance().getAPIReportConfig();
        if (apiReportConfig != null) {
            // Ensure the "list_info" key exists in inputDataObj
            JSONObject listInfoObj = inputDataObj.optJSONObject("list_info");
            if (listInfoObj == null) {
                listInfoObj = new JSONObject();
                // The new object is attached before it is filled, so later puts through
                // listInfoObj change inputDataObj directly.
                inputDataObj.put("list_info", listInfoObj);
            }

            // Get the appropriate field name for the account field
            Entity entity = Entity.getByName(subModuleName);
            Field accountField = entity.getFieldByName(accountFieldMap.getOrDefault(subModuleName, "account"));
            // Modules without the field get no filter, and a null configured id also skips it.
            if (accountField != null) {
                String accountId = apiReportConfig.getFilterAccountID();
                if (accountId != null) {
                    addFilterCriteria(listInfoObj, accountField.getName(), accountId);
                }
            }

            // Get the appropriate field name for the site field
            Field siteField = entity.getFieldByName(siteFieldMap.getOrDefault(subModuleName, "site"));
            if (siteField != null) {
                String siteId = apiReportConfig.getFilterSiteID();
                if (siteId != null) {
                    addFilterCriteria(listInfoObj, siteField.getName(), siteId);
                }
            }
        }
        return super.getAPIResponseObject(subModuleName, inputDataObj, userID, isMetricsAPI, row_count);
    }
    private void addFilterCriteria(JSONObject listInfoObj, String fieldName, String value) {
        JSONArray searchCriteria = listInfoObj.optJSONArray("search_criteria");
        if (searchCriteria == null) {
            searchCriteria = new JSONArray();
        }
        JSONObject searchCriteriaJSON = new JSONObject();
        // Criteria compare the referenced record's id: field account with value 12 becomes {field:
        // account.id, condition: is, value: 12, logical_operator: AND}, appended after any
        // existing criteria.
        searchCriteriaJSON.put("field", fieldName+".id");
        searchCriteriaJSON.put("condition", "is");
        searchCriteriaJSON.put("value", value);
        searchCriteriaJSON.put("logical_operator", "AND");
        searchCriteria.put(searchCriteriaJSON);
        listInfoObj.put("search_criteria", searchCriteria);
    }

}
