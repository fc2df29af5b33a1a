// Stand-in for the service-desk platform's SDPAPIMobileDeviceUtil.
package com.calvodex.servicedesk.sdpapi.notification;

public class SDPAPIMobileDeviceUtil {
}
