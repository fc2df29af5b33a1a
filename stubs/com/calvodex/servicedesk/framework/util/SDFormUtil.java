// Stand-in for the service-desk platform's SDFormUtil.
package com.calvodex.servicedesk.framework.util;

public class SDFormUtil {
}
