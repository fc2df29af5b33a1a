// Stand-in for the service-desk platform's WorkOrderValidationUtil: checks on requests before they are written.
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

    /** The checks of a request before it is written: category (CSI), then site, group and technician (SGT). */
    public void invokePreDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception {
        validateAndSetCSI(request.operation, woOldBean, woNewBean);
        validateAndSetSGT(request.operation, woOldBean, woNewBean);
    }

    public void validateAndSetCSI(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
    }

    /** A new request given no site takes the default site of its account. */
    public void validateAndSetSGT(EntityOperation entityOperation, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
        JSONObject account = newBean.optJSONObject("account");
        if (EntityOperation.ADD.equals(entityOperation) && newBean.getSiteID() == null && account != null && account.has("id")) {
            newBean.setSiteID(com.adventnet.mspdesk.util.AccountUtil.getInstance().getDefaultSiteForAccount(Long.valueOf(account.get("id").toString())));
        }
    }

    /**
     * A requester given by name takes the id fetchUserIdFromAllowedValues finds for it; a name nobody has is a new user,
     * added (as the calling user) with the fields given for the requester, as updatePropsForNewUserFromRequest sets them.
     */
    public void setRequesterIdFromName(APIRequest apiRequest, EntityBeanObject newBean) throws Exception {
        JSONObject requester = newBean.optJSONObject("requester");
        if (requester != null && requester.has("name") && (!requester.has("id") || requester.isNull("id"))) {
            com.calvodex.sdpod.v3api.entity.Entity user = com.calvodex.sdpod.v3api.entity.Entity.getByName("user");
            EntityBeanObject requesterJSON = EntityBeanObject.getNewBeanObject(user, requester);
            Long id;
            try {
                id = fetchUserIdFromAllowedValues(apiRequest, newBean, requesterJSON);
            } catch (SDPAPIException nobody) {
                JSONObject newUser = updatePropsForNewUserFromRequest(newBean, new JSONObject(requester.toString()));
                id = com.calvodex.sdpod.v3api.APIExecutor.execute(user, null, null, null, EntityOperation.ADD, new JSONObject().put("user", newUser), apiRequest.userId, true).entityId;
                if (id == null) {
                    throw new SDPAPIException("sdp.api.invalid.fields", 4001, "requester");
                }
            }
            requester.put("id", String.valueOf(id));
        }
    }

    protected JSONObject updatePropsForNewUserFromRequest(EntityBeanObject newBean, JSONObject requesterJSON) throws Exception {
        return requesterJSON;
    }

    /** The user of the requester's name (refused on the field when there is none). */
    protected Long fetchUserIdFromAllowedValues(APIRequest apiRequest, EntityBeanObject newBean, JSONObject requesterJSON) throws Exception {
        com.calvodex.sdpod.v3api.entity.Entity entity = com.calvodex.sdpod.v3api.entity.Entity.getByName("request");
        return com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.checkAllowedValueAndGetId(entity, entity.getFieldByName("requester"), newBean.getId(), requesterJSON, null);
    }
}
