// Stand-in for the service-desk platform's PermissionUtil.
package com.calvodex.servicedesk.common.util;

public class PermissionUtil {
}
