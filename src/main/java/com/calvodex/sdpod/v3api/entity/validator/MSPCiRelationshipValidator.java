/*
 * Restricts CI relationship requests to users with the SDAdmin role. When a relationship is added,
 * the parent and child CIs must belong to the same account unless either belongs to the MSP
 * organization; then the inherited checks run.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class MSPCiRelationshipValidator extends CiRelationshipValidator
{
	public MSPCiRelationshipValidator(Entity entity) throws Exception
	{
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        
        // This check applies to every operation and runs before anything else; failing it raises
        // error 4002.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ){
            throw new SDPAPIException(4002);
        }
        if(req.operation == EntityOperation.ADD)
        {
            Long parent_ciId = currentBean.getJSONObject("parent_ci").getLong("id");
            Long child_ciId = currentBean.getJSONObject("child_ci").getLong("id");
            Long mspAccID = MSPFactory.getAccountUtil().getMSPOrganization();
            Long parent_accId = MSPCMDBUtil.getInstance().getCIAccountId(parent_ciId);
            Long child_accId = MSPCMDBUtil.getInstance().getCIAccountId(child_ciId);
            // Example: with a parent in account 3, a child in account 8 and an MSP organization of
            // 1, the request is rejected. If either account is 1, or both are 3, it passes.
            if(!parent_accId.equals(child_accId) && !parent_accId.equals(mspAccID) && !child_accId.equals(mspAccID))
            {
             throw new SDPAPIException(4001, "Provide asset from valid account");
            }
        }
	    return super.validate(diff, currentBean, req);
    }
}
