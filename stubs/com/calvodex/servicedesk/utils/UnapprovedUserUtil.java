// Stand-in for the service-desk platform's UnapprovedUserUtil.
package com.calvodex.servicedesk.utils;

public class UnapprovedUserUtil {
}
