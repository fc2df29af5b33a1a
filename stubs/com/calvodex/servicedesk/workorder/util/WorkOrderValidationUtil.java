// Stand-in for the service-desk platform's WorkOrderValidationUtil.
package com.calvodex.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import java.util.Map;
import org.json.JSONObject;

public class WorkOrderValidationUtil {
    public void invokePreDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception {
    }

    public void validateAndSetCSI(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
    }

    public void validateAndSetSGT(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
    }

    protected Long fetchUserIdFromAllowedValues(APIRequest apiRequest, EntityBeanObject newBean, JSONObject requesterJSON) throws Exception {
        return null;
    }
}
