// Stand-in for the service-desk platform's WorkOrderUpdateAPIUtil: the steps of a request update (and the survey sent when it closes a request).
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.survey.util.CommonSurveyUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkOrderUpdateAPIUtil {
    private static final String TRANSIENT_KEY = "workorder_transient_object";

    private static WorkOrderUpdateAPIUtil instance;

    public WorkOrderUpdateAPIUtil() throws Exception {
    }

    public static synchronized WorkOrderUpdateAPIUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (WorkOrderUpdateAPIUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(WorkOrderUpdateAPIUtil.class);
        }
        return instance;
    }

    /** Before a request update is written: a change of status is handled (handleStatusChangeForUpdate). */
    public void invokePreDBHandlingForUpdate(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {
        Long newStatus = refId(woNewBean, "status");
        Long oldStatus = refId(woOldBean, "status");
        if (woNewBean.isUserGivenField("status") && newStatus != null && !newStatus.equals(oldStatus)) {
            DataObject woDO = ((com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) request.entity.getHandlerInstance()).getEntityDO(request.entityId);
            handleStatusChangeForUpdate(request.entityId, woDO, newStatus, oldStatus, woNewBean.optString("status_change_comments", null), request, new WorkOrderTransientObject());
        }
    }

    private static Long refId(WorkOrder bean, String key) {
        JSONObject ref = bean == null ? null : bean.optJSONObject(key);
        return ref == null || !ref.has("id") || ref.isNull("id") ? null : Long.valueOf(ref.get("id").toString());
    }

    /**
     * After a request update: a request just closed gets the survey that matches it sent to its requester, unless its
     * close notification carries the survey (checkifSurveySentinReqCloseNotify); no mail server runs here, so it is logged.
     */
    public void invokePostDBHandlingForUpdate(WorkOrder woNewBean, DataObject woDO, EntityEvent event) throws Exception {
        Long woID = event.request.entityId;
        Long newStatus = refId(woNewBean, "status");
        if (newStatus == null || newStatus.equals(refId((WorkOrder) event.old_ro_beanobj, "status"))
                || !"Closed".equals(SDQueryUtil.value("SELECT STATUSNAME FROM StatusDefinition WHERE STATUSID = ?", newStatus))) {
            return;
        }
        CommonSurveyUtil surveys = (CommonSurveyUtil) ServiceDeskUtil.getUtilClassInstance("SURVEY_UTIL", null);
        DataObject matching = surveys == null ? null : surveys.getMatchingSurveyDOForNew(woID);
        if (matching != null && matching.containsTable("Survey_Main") && !surveys.checkifSurveySentinReqCloseNotify(woID)) {
            Long requesterId = SDQueryUtil.longValue("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ?", woID);
            Object to = requesterId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(requesterId);
            NotificationFactory factory = (NotificationFactory) ServiceDeskUtil.getUtilClassInstance("NOTIFICATION_FACTORY", null);
            factory.sendMailNotification(null, to == null ? null : to.toString(), "Survey", surveys.getSurveyLink((Long) matching.getFirstValue("Survey_Main", "SURVEYID"), woID, requesterId),
                    null, null, "text/html", null, requesterId, null, null, null, "request", woID, false);
        }
    }

    /** Values the update may not change are put back from the old bean; none by default. */
    public void resetToOldValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
    }

    protected void handleStatusChangeForUpdate(Long woID, DataObject woDO, Long newStatusID, Long statusInDB, String statusChangeComments, APIRequest apiRequest, WorkOrderTransientObject woTransObj) throws Exception {
    }

    /**
     * Sets the request's status through an internal V3 API update of the request with the given bean
     * (plus the status). Answers {"operation_status": "SUCCESS" or "FAILED", "result": the API's answer}.
     */
    public JSONObject updateStatusForRequest(Long woID, Long userId, Long statusId, WorkOrder woBean, Boolean isInternal, HashMap<Object, Object> transientValues, Enum<?> operation) throws Exception {
        woBean.put("status", new JSONObject().put("id", statusId));
        APIRequest request = new APIRequest();
        request.entity = Entity.getByName("request");
        request.entityId = woID;
        request.operation = EntityOperation.UPDATE;
        request.userId = userId;
        request.isInternalReq = isInternal != null && isInternal;
        request.reqPath = "/requests/" + woID;
        if (transientValues != null) {
            for (Map.Entry<Object, Object> e : transientValues.entrySet()) {
                request.setTransientValue(String.valueOf(e.getKey()), e.getValue());
            }
        }
        if (operation != null) {
            request.setTransientValue("internal_operation", operation.name());
        }
        APIExecutor.execute(request, new JSONObject().put("request", woBean), null);
        JSONObject out = new JSONObject();
        out.put("operation_status", request.er.getFinalStatus().name());
        out.put("result", request.er.getResultJSON(EntityOperation.UPDATE));
        return out;
    }

    /** The request's transient object, kept on the API request of the event. */
    public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event) throws Exception {
        Object obj = event.request.getTransientValue(TRANSIENT_KEY);
        if (obj == null) {
            obj = new WorkOrderTransientObject();
            event.request.setTransientValue(TRANSIENT_KEY, obj);
        }
        // The request as it was before this update (the pipeline's old bean).
        if (((WorkOrderTransientObject) obj).getOldWOBean() == null) {
            ((WorkOrderTransientObject) obj).setOldWOBean(event.old_ro_beanobj != null ? event.old_ro_beanobj : event.request.authInfo == null ? null : event.request.authInfo.oldBean);
        }
        return (WorkOrderTransientObject) obj;
    }
}
