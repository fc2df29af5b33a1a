// Stand-in for the service-desk platform's NotificationV3APIUtil: the notification object of an API request.
package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class NotificationV3APIUtil {
    private static final String TRANSIENT_KEY = "notification_transient_object";

    /** Kept on the request; its parent bean is the request (or other entity) the notification is under. */
    public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) throws Exception {
        NotificationTransientObject obj = (NotificationTransientObject) apiRequest.getTransientValue(TRANSIENT_KEY);
        if (obj == null) {
            obj = new NotificationTransientObject();
            NavigationInfo nav = apiRequest.navigationInfo;
            if (nav != null && nav.getParentEntity() != null && nav.getParentId() != null) {
                Entity parent = nav.getParentEntity();
                EntityBeanObject parentBean = parent.getNewBeanObject();
                parentBean.setId(nav.getParentId());
                obj.setParentBean(parentBean);
            }
            apiRequest.setTransientValue(TRANSIENT_KEY, obj);
        }
        return obj;
    }
}
