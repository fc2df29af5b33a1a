// Stand-in for the service-desk platform's handler of change and release approvals: the users an approval may name are narrowed by the module's approval handler (ChangeApprovalHandler, ReleaseApprovalHandler, the MSP ones in their place).
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.V3Overrides;
import com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler;
import com.calvodex.servicedesk.release.handler.ReleaseApprovalHandler;

import java.util.ArrayList;

public class ApprovalEntityHandler extends DefaultEntityHandler {
    public ApprovalEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        String module = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getParentEntity().getName();
        if ("change".equals(module)) {
            return ((ChangeApprovalHandler) V3Overrides.newInstance(ChangeApprovalHandler.class)).modifyCriteriaForReferEntityAllowedValues(crit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        }
        if ("release".equals(module)) {
            return ((ReleaseApprovalHandler) V3Overrides.newInstance(ReleaseApprovalHandler.class)).modifyCriteriaForReferEntityAllowedValues(crit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        }
        return crit;
    }
}
