// Stand-in for the service-desk platform's WorkOrderUtil: access to requests (table WorkOrder), as the request handler
// allows them (WorkOrderHandler.isAllowedRequest).
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;

public class WorkOrderUtil {
    private static WorkOrderUtil instance = new WorkOrderUtil();

    /** What was last done on a request. */
    public enum WOAction {
        TECH_WORKLOG
    }

    public static WorkOrderUtil getInstance() {
        return instance;
    }

    private static boolean canSee(Long workOrderId, Long userId) {
        if (workOrderId == null || userId == null) {
            return false;
        }
        com.calvodex.sdpod.v3api.APIRequest call = new com.calvodex.sdpod.v3api.APIRequest();
        call.userId = userId;
        // the user's own roles decide, not those of the user signed in (e.g. who fetched a mail)
        com.adventnet.authentication.Credential signedIn = com.adventnet.authentication.util.AuthUtil.getUserCredential();
        com.adventnet.authentication.util.AuthUtil.setUserCredential(new com.adventnet.authentication.Credential(userId, null, null, com.adventnet.authentication.util.AuthUtil.getRoles(userId)));
        try {
            return ((com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler) com.calvodex.sdpod.v3api.entity.Entity.getByName("request").getHandlerInstance()).isAllowedRequest(workOrderId, call);
        } catch (Exception e) {
            throw new IllegalStateException("Access to request " + workOrderId + " can't be read", e);
        } finally {
            com.adventnet.authentication.util.AuthUtil.setUserCredential(signedIn);
        }
    }

    /** The request's row (WorkOrder) when the user may see it, else null. */
    public DataObject checkUserAccessPersmission(Long workOrderId, Object module, Object context, Long userId, boolean viewOnly) throws Exception {
        if (!canSee(workOrderId, userId)) {
            return null;
        }
        return DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0));
    }

    /** Whether the signed-in user may see the request. */
    public boolean checkUserAccessPersmission(Long workOrderId) {
        return canSee(workOrderId, ServiceDeskUtil.getInstance().getUserId());
    }

    /** The requests of the list the signed-in user may see. */
    public ArrayList checkUserPermissionForList(ArrayList workOrderIds) {
        ArrayList permitted = new ArrayList();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        for (Object id : workOrderIds) {
            if (canSee(Long.valueOf(id.toString()), userId)) {
                permitted.add(id);
            }
        }
        return permitted;
    }

    /** Whether the notification of that kind and mode is enabled (GlobalConfig, category Notification). */
    public boolean checkNotifyEnabled(String notification, String mode, Long workOrderId) {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Notification", notification + "_" + mode);
    }

    public void setLastUpdateTimeInDB(Long workOrderId, WOAction action) {
        SDQueryUtil.execute("UPDATE WorkOrder SET LASTUPDATEDTIME = ? WHERE WORKORDERID = ?", System.currentTimeMillis(), workOrderId);
    }
}
