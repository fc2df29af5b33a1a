// Stand-in for the service-desk platform's WorkOrderUpdateAPIUtil.
package com.calvodex.sdpod.v3api.utils.workorder;

public class WorkOrderUpdateAPIUtil {
}
