// Stand-in for the service-desk platform's RequestMaintenanceValidator: a scheduled request is checked as the request it makes (performOtherValidations on it as a request bean).
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class RequestMaintenanceValidator extends DefaultEntityValidator {
    public RequestMaintenanceValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        EntityBeanObject old = apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
        performOtherValidations(apiRequest, old == null ? null : asRequest(old), asRequest(currentBean));
        return super.validate(diff, currentBean, apiRequest);
    }

    /** The maintenance as a request bean: its values, those given in the input marked as given. */
    private static WorkOrder asRequest(EntityBeanObject maintenance) throws Exception {
        WorkOrder request = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), maintenance);
        JSONObject given = new JSONObject();
        for (String key : maintenance.keySet()) {
            if (maintenance.isUserGivenField(key)) {
                given.put(key, maintenance.get(key));
            }
        }
        request.merge(given);
        return request;
    }

    /** Checks of the request the maintenance makes: none of the platform's own here. */
    protected void performOtherValidations(APIRequest apiRequest, WorkOrder oldWorkOrderBean, WorkOrder newWorkOrderBean) throws Exception {
    }
}
