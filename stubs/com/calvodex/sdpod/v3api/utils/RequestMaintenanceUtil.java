// Stand-in for the service-desk platform's RequestMaintenanceUtil.
package com.calvodex.sdpod.v3api.utils;

public class RequestMaintenanceUtil {
}
