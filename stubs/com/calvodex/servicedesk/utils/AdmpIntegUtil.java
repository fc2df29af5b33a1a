// Stand-in for the service-desk platform's AdmpIntegUtil.
package com.calvodex.servicedesk.utils;

public class AdmpIntegUtil {
}
