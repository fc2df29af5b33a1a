// Stand-in for the service-desk platform's V3 validator of purchase order approvals: runs the purchase approval checks (PurchaseApprovalValidator, the MSP one in its place) with the purchase order as the approval's module id.
package com.calvodex.servicedesk.purchase.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.utils.V3Overrides;

import java.util.Map;

public class PurchaseApprovalEntityValidator extends DefaultEntityValidator {
    public PurchaseApprovalEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (apiRequest.navigationInfo != null) {
            apiRequest.setTransientValue("approval_module_id", apiRequest.navigationInfo.getParentId());
        }
        ((PurchaseApprovalValidator) V3Overrides.newInstance(PurchaseApprovalValidator.class)).validateApproval(diff, currentBean, apiRequest);
        return true;
    }
}
