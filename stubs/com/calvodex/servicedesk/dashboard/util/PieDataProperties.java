// Stand-in for the service-desk platform's PieDataProperties: one slice of a pie chart (value and label).
package com.calvodex.servicedesk.dashboard.util;

public class PieDataProperties {
    public String value;

    public String label;
}
