// Stand-in for the service-desk platform's PurchaseApprovalValidator: checks on purchase approvals; the base adds none.
package com.calvodex.servicedesk.purchase.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

public class PurchaseApprovalValidator {
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    }

    public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    }
}
