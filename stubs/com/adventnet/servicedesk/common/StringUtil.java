// Stand-in for the service-desk platform's StringUtil.
package com.adventnet.servicedesk.common;

public class StringUtil {
}
