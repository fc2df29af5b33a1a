// Stand-in for the service-desk platform's NotificationBean: a notification's JSON.
package com.calvodex.sdpod.v3api.bean;

public class NotificationBean extends EntityBeanObject {
    public String getNotificationType() {
        return optString("type", null);
    }
}
