/*
 * Settles how an imported solution is scoped to accounts after the parent's preprocessing. Missing
 * account or account-group values are filled from the default-value mappings. If both are present,
 * the groups are dropped. If neither is present, the solution is marked global.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionImportAgent extends SolutionImportAgent
{

	public MSPSolutionImportAgent(String module) {
		super(module);
	}

    
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
        inputData = super.preProcessDataBeforeImport(entityName, inputData, operation, entityID, entityDefaultValueMappings);
        // Branches are tested in order and the first match wins. Default accounts are applied even
        // when the row already has groups, and the method returns right away.
        if(!(inputData.has("associated_accounts")) && entityDefaultValueMappings.containsKey("associated_accounts")){
            setFieldDataInInputData(entityDefaultValueMappings,inputData,"associated_accounts");
            return inputData;
        }
        else if(!(inputData.has("associated_account_groups")) && entityDefaultValueMappings.containsKey("associated_account_groups")){
            setFieldDataInInputData(entityDefaultValueMappings,inputData,"associated_account_groups");
            return inputData;
        }
        else if(inputData.has("associated_accounts") && inputData.has("associated_account_groups")) {
            inputData.remove("associated_account_groups");
        }
        else if(!(inputData.has("associated_accounts")) && !(inputData.has("associated_account_groups"))){
            inputData.put("is_global",true);
        }
        return inputData;
    }
    
    /**
     * Converts the default mapping string into a JSON array and overwrites any value already
     * stored under that key.
     */
    private void setFieldDataInInputData(Properties entityDefaultValueMappings,JSONObject inputData,String field) throws Exception{
        String collectionDefaultValue = entityDefaultValueMappings.getProperty(field);
        JSONArray multiselectArray = constructJsonArrayForMultiselectValues(collectionDefaultValue,true);
        inputData.put(field,multiselectArray);    
    }
}
