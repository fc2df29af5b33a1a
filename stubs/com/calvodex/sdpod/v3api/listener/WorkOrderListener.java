// Stand-in for the service-desk platform's request listener: after a request update it runs WorkOrderUpdateAPIUtil's post-update steps.
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;

public class WorkOrderListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if (event.getType() == EventType.UPDATE && event.new_beanobj instanceof WorkOrder) {
            DataObject woDO = ((DefaultEntityHandler) event.getEntity().getHandlerInstance()).getEntityDO(event.request.entityId);
            WorkOrderUpdateAPIUtil.getInstance().invokePostDBHandlingForUpdate((WorkOrder) event.new_beanobj, woDO, event);
        }
    }
}
