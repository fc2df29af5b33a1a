// Stand-in for the service-desk platform's AdminOperationalUtil.
package com.adventnet.servicedesk.setup.util;

public class AdminOperationalUtil {
}
