// Stand-in for the service-desk platform's HdDashBoardQueryUtil.
package com.calvodex.servicedesk.dashboard.query.util;

public class HdDashBoardQueryUtil {
}
