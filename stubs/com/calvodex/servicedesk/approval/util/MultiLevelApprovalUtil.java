// Stand-in for the service-desk platform's MultiLevelApprovalUtil.
package com.calvodex.servicedesk.approval.util;

public class MultiLevelApprovalUtil {
}
