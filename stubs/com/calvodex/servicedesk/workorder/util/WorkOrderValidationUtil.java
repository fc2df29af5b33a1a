// Stand-in for the service-desk platform's WorkOrderValidationUtil: checks on requests; the base adds none.
package com.calvodex.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import org.json.JSONObject;

import java.util.Map;

public class WorkOrderValidationUtil {
    private static WorkOrderValidationUtil instance;

    /** The instance of the class registered in its place (v3api-overrides.properties), else of this one. */
    public static synchronized WorkOrderValidationUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (WorkOrderValidationUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(WorkOrderValidationUtil.class);
        }
        return instance;
    }

    /** Request input as given; the MSP class checks accounts and sites here. */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    }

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
