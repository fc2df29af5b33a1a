// Stand-in for the service-desk platform's PieDataProperties.
package com.calvodex.servicedesk.dashboard.util;

public class PieDataProperties {
    public String value;

    public String label;
}
