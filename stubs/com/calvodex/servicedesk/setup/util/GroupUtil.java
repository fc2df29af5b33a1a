// Stand-in for the service-desk platform's GroupUtil.
package com.calvodex.servicedesk.setup.util;

public class GroupUtil {
}
