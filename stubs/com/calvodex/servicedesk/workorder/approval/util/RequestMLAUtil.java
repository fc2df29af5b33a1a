// Stand-in for the service-desk platform's RequestMLAUtil.
package com.calvodex.servicedesk.workorder.approval.util;

public class RequestMLAUtil {
}
