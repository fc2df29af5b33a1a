/*
 * Layers account scoping over the change template handler. Add and edit results pass through the
 * account-mapping step, list searches are narrowed by template scope, and authorization needs both
 * the account check and the inherited check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPChangeTemplateUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class MSPChangeTemplateHandler extends ChangeTemplateHandler {
	
	 /**
	  * A single util instance, taken once when the class loads, is shared by every handler
	  * instance.
	  */
	 private static MSPChangeTemplateUtil mspChangeTemplateUtil = MSPChangeTemplateUtil.getInstance();

	    public MSPChangeTemplateHandler(Entity entity) throws Exception {
	        super(entity);
	    }

	    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
	        // The inherited DataObject is built first, and the value returned by the mapping step
	        // is what callers receive.
	        return mspChangeTemplateUtil.handleTempAccMappingInAddOrEdit(apiRequest, super.convertToDO(apiRequest));
	    }
	    
	    public void updateDOForEdit (APIRequest apiRequest, DataObject dobj) throws Exception {
        	super.updateDOForEdit(apiRequest, dobj);
        	// The mapping step's return value is ignored here, so only changes it makes to dobj
        	// affect the edit.
        	mspChangeTemplateUtil.handleTempAccMappingInAddOrEdit(apiRequest, dobj);
      	}
		
	    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
	        // The list input goes into the thread local before the scope criteria are merged.
	        mspChangeTemplateUtil.setListInfoAccountInThreadLocal(input);
	        return mspChangeTemplateUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(input, sq));
	    }

  public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    // Because && short-circuits, the inherited check runs only when the template account check
    // passes.
    return mspChangeTemplateUtil.isAuthorizedForTemplate(info, eob, apiRequest) && super.isAuthorized(info, definedRoles, eob,apiRequest);
  }
}
