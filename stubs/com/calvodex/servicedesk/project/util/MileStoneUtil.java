// Stand-in for the service-desk platform's MileStoneUtil.
package com.calvodex.servicedesk.project.util;

public class MileStoneUtil {
}
