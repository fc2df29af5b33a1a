// Stand-in for the service-desk platform's MessageUtil.
package com.calvodex.servicedesk.framework.util;

public class MessageUtil {
}
