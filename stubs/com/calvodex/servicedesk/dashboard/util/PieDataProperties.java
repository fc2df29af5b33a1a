// Stand-in for the service-desk platform's PieDataProperties.
package com.calvodex.servicedesk.dashboard.util;

public class PieDataProperties {
    // TODO-H field MSPHdDashBoardUtil.java:354 arg
    public String value;

    // TODO-H field MSPHdDashBoardUtil.java:355 arg
    public String label;
}
