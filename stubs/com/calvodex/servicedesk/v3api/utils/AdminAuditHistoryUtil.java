// Stand-in for the service-desk platform's AdminAuditHistoryUtil.
package com.calvodex.servicedesk.v3api.utils;

public class AdminAuditHistoryUtil {
}
