// Stand-in for the service-desk platform's ChatUtil.
package com.calvodex.servicedesk.utils;

public class ChatUtil {
}
