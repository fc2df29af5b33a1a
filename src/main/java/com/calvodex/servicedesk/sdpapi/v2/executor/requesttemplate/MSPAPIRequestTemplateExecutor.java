/*
 * Adapts the request template API executor for account-based templates. getFieldTypeMap adds type
 * names for the account-related attributes on top of the inherited map. invokeServerLogic logs two
 * account parameters and then delegates unchanged. addAccountFieldInLayout edits an outgoing
 * response in place: for integration requests it appends an "account" field to the Requester
 * Details section of the technician and requester layouts.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPAPIRequestTemplateExecutor extends SDPAPIRequestTemplateExecutor {

    public MSPAPIRequestTemplateExecutor(SDPAPIForm apiForm) throws Exception {
        super(apiForm);
    }

    private static final Logger LOGGER = Logger.getLogger(MSPAPIRequestTemplateExecutor.class.getName());
    
    @Override
    public HashMap getFieldTypeMap() throws Exception {
        HashMap attributeToType = super.getFieldTypeMap();

        // These puts add to the superclass map, and any key the superclass already defined is
        // overwritten with the account-specific type.
        attributeToType.put("select_allaccounts", "Boolean");
        attributeToType.put("available_accounts", "ReferEntity_Available_Accs");
        attributeToType.put("associated_accounts", "ReferEntity_Associated_Accs");
        attributeToType.put("associated_account_groups", "ReferEntity_Associated_Account_Groups");
        attributeToType.put("approval_accountid", "ReferEntity_Associated_Accs");
        attributeToType.put("account_user_groups", "account_user_grpups");
        attributeToType.put("delete_all_account_based_wf", "Boolean");

        return attributeToType;
    }

    @Override
    public void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception {
        String servletName = "/api/v3/requesttemplate";

        // Only the raw select_allaccounts and associated_accounts parameters are logged, and the
        // request passes to the superclass unchanged.
        LOGGER.log(Level.INFO, "The sleect all accout s : " + requestWrapper.getParameter("select_allaccounts"));
        LOGGER.log(Level.INFO, "The available_accounts s : " + requestWrapper.getParameter("associated_accounts"));

        super.invokeServerLogic(requestWrapper);
    }

    public void addAccountFieldInLayout(JSONObject inputData, JSONObject outputJSON) {
        // Nothing happens unless inputData has "for" set to "integration", compared
        // case-sensitively.
        if(inputData != null && inputData.has("for") && "integration".equals(inputData.getString("for"))) {
            try {
                // A missing key anywhere in the response path throws JSONException, which is only
                // logged. Layouts handled before the failure keep their added field, because the
                // objects are edited in place.
                JSONArray all_layouts = outputJSON.getJSONObject("request_templates").getJSONArray("layouts");

                for (int i = 0; i < all_layouts.length(); i++) {
                    JSONObject layoutObj = all_layouts.getJSONObject(i);
                    // Layouts are matched case-insensitively by name, and any others are left as
                    // they are.
                    if ("technician_layout".equalsIgnoreCase(layoutObj.getString("name")) || "requester_layout".equalsIgnoreCase(layoutObj.getString("name"))) {
                        JSONArray sectionsArray = layoutObj.getJSONArray("sections");
                        
                        for (int j = 0; j < sectionsArray.length(); j++) {
                            JSONObject sectionObj = sectionsArray.getJSONObject(j);
                            if ("Requester Details".equalsIgnoreCase(sectionObj.getString("name"))) {
                                JSONArray fieldsArray = sectionObj.getJSONArray("fields");
                                // The new field goes in column 1 on the row after the existing
                                // fields. For example, a section with 4 fields gets row "5"; the
                                // position values are written as strings.
                                JSONObject accLayoutField = new JSONObject("{\"name\":\"account\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"" + (fieldsArray.length() + 1) + "\",\"row_size\":\"1\"},\"mandatory\":false}");
                                fieldsArray.put(accLayoutField);
                                sectionObj.put("fields", fieldsArray);
                                sectionsArray.put(j, sectionObj);
                                layoutObj.put("sections", sectionsArray);
                                all_layouts.put(i, layoutObj);
                                // The put calls above store back the same objects already changed
                                // in place. The break means only the first Requester Details
                                // section in each layout gets the field.
                                break;
                            }
                        }
                    }
    
                }
            } catch(JSONException e) {
                 LOGGER.log(Level.SEVERE, "Exception while trying to add account to layout");
            }
        }
    }
}
