// Stand-in for the service-desk platform's HdSelectQueryUtil.
package com.adventnet.servicedesk.query.util;

public class HdSelectQueryUtil {
}
