// Stand-in for the service-desk platform's HdDashBoardUtil.
package com.calvodex.servicedesk.dashboard.util;

public class HdDashBoardUtil {
}
