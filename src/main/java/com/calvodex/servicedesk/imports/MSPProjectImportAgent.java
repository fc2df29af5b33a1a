/*
 * Prepares each project row for an MSP import before the generic project import reads it. For
 * project rows, it resolves the account named in the mapped column and stores its id in a
 * thread-local. It then marks the API request with a transient flag for the duration of the
 * parent's processing.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class MSPProjectImportAgent extends ProjectImportAgent
{

	public MSPProjectImportAgent(String module) {
		super(module);
	}

    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception 
    {
        if("project".equals(entity.getName())) {
            // The "account" mapping gives the spreadsheet header whose cell in this row holds the
            // account name.
            String accountHeaderName = mappings.getProperty("account");
            String accountName = ImportUtil.getInstance().getCellValueFromRow(headers, accountHeaderName, rowData);
            Long accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
            AccountThreadLocal.setAccountId(accountId);
        }    
        
        try
        {
            // The flag is cleared in the finally block, so it stays limited to this row's
            // processing even when the parent call throws.
            APIContext.getAPIRequest().setTransientValue("PROJECT_IMPORT_MSP", true);
            return super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);
        }
        finally
        {
            APIContext.getAPIRequest().setTransientValue("PROJECT_IMPORT_MSP", null);
        }

    }
    
}
