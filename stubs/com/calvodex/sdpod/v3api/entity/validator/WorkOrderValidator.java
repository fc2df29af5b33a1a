// Stand-in for the service-desk platform's request validator: the request checks of WorkOrderValidationUtil (the MSP one in its place) before a request is written.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.Map;

public class WorkOrderValidator extends DefaultEntityValidator {
    public WorkOrderValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        WorkOrderValidationUtil.getInstance().validateAndPreProcess(oldBean, newBean);
        WorkOrderValidationUtil.getInstance().setRequesterIdFromName(com.calvodex.sdpod.v3api.APIContext.getAPIRequest(), newBean);
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        WorkOrder oldBean = apiRequest.authInfo == null ? null : (WorkOrder) apiRequest.authInfo.oldBean;
        WorkOrderValidationUtil.getInstance().invokePreDBInputValidations(apiRequest, oldBean, (WorkOrder) currentBean, diff);
        return super.validate(diff, currentBean, apiRequest);
    }
}
