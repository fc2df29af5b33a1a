// Stand-in for the service-desk platform's UserGroupUtil.
package com.calvodex.servicedesk.utils;

public class UserGroupUtil {
}
