// Stand-in for the service-desk platform's RequestMaintenanceUtil: preventive maintenance (scheduled requests).
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;

public class RequestMaintenanceUtil {
    public Boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception {
        return true;
    }

    /** Suspends (or enables again) the maintenance of a scheduled request, keeping the reason. */
    public void handleMaintenanceSuspendResume(Long sReqID, boolean suspend, String reason) throws Exception {
        UpdateQueryImpl upd = new UpdateQueryImpl("SWorkOrder");
        upd.setUpdateColumn("SUSPENDED", suspend);
        upd.setUpdateColumn("COMMENTS", reason);
        upd.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL));
        DataAccess.update(upd);
    }

    /** A run that failed with a service-desk error: the messages of the maintenance's own hook join the answer. */
    public void handleExecutionFailure(EntityMessages em, ServiceDeskException exception) {
        handleMaintenanceServiceDeskException(em, exception);
    }

    /** No message of its own for an error. */
    protected void handleMaintenanceServiceDeskException(EntityMessages em, ServiceDeskException exception) {
    }
}
