// Stand-in for the service-desk platform's AIWorkOrderUtil.
package com.calvodex.servicedesk.sdpai.utils;

public class AIWorkOrderUtil {
}
