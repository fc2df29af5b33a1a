// Stand-in for the service-desk platform's NotificationTransientObject: what a notification being sent carries.
package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Properties;

public class NotificationTransientObject {
    private EntityBeanObject parentBean;
    private final Properties requestMailProperties = new Properties();
    private Boolean skipSendNotification = Boolean.FALSE;

    public EntityBeanObject getParentBean() {
        return parentBean;
    }

    public void setParentBean(EntityBeanObject parentBean) {
        this.parentBean = parentBean;
    }

    public Properties getRequestMailProperties() {
        return requestMailProperties;
    }

    public void setSkipSendNotification(Boolean skip) {
        this.skipSendNotification = skip;
    }
}
