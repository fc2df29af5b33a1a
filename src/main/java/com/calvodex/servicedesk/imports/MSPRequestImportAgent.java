/*
 * Adjusts request import for MSP. Requester and site are excluded from the generic name-to-id
 * conversion. Under an MSP license, an invalid account stops the row rather than being dropped.
 * Once the parent builds the row's input, the site is resolved within the row's account, and it is
 * removed when it cannot be resolved.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class MSPRequestImportAgent extends RequestImportAgent{

	public MSPRequestImportAgent(String module) {
		super(module);
	}

    protected boolean skipNameToIdConversion(Field field)
    {
       // Site names are resolved per account in getInputData, so the generic lookup is bypassed
       // here.
       if(field.getName().equals("requester") || field.getName().equals("site")) {
           return true;
       }
        return super.skipNameToIdConversion(field);
    }
    
   
    protected boolean restrictImportIfInvalidRefEntityVal(Field field) {
        // Outside an MSP license, account fields fall back to the parent's rule.
        if(ServiceDeskUtil.isMSPLicense()) {
            if(field.getName().equals("account")) {
                return true;
            }
        }
        return super.restrictImportIfInvalidRefEntityVal(field);
    }

    /**
     * This complements restrictImportIfInvalidRefEntityVal: under an MSP license, a bad account is
     * not stripped, so the row is restricted instead.
     */
    protected boolean removeInvalidRefEntityVal(Field field) {
        if(ServiceDeskUtil.isMSPLicense()) {
            if(field.getName().equals("account")) {
                return false;
            }
        }
        return super.removeInvalidRefEntityVal(field);
    }
    
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception
    {
        JSONObject input_data = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);
        if(ServiceDeskUtil.isMSPLicense()) {
            Long siteId = null;
            // Only rows that carry both an account and a site reach the site lookup.
            if(input_data.has("account") && input_data.has("site")) {
                Long accountId = input_data.getJSONObject("account").getLong("id");
                // Looked up only when both account and site are present.
                String siteName = input_data.getJSONObject("site").getString("name");
                siteId = AccountUtil.getInstance().getSiteId(accountId, siteName);
                if(siteId != null) {
                    input_data.getJSONObject("site").put("id", siteId);
                }
            }
            // Removes the site when either key was absent or the lookup failed. For example,
            // account 12 with site "North" unknown in that account loses its site, and the row is
            // kept without one.
            if(siteId == null) {
                input_data.remove("site");
            }
        }
        return input_data;
    }
}
