// Stand-in for the service-desk platform's ConversationUtil.
package com.calvodex.servicedesk.utils;

public class ConversationUtil {
}
