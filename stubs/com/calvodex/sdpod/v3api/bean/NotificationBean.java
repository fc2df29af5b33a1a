// Stand-in for the service-desk platform's NotificationBean.
package com.calvodex.sdpod.v3api.bean;

public class NotificationBean {
}
