// Stand-in for the service-desk platform's RememberMeUtil.
package com.adventnet.servicedesk.util;

public class RememberMeUtil {
}
