// Stand-in for the service-desk platform's QueueUtil.
package com.adventnet.servicedesk.util;

public class QueueUtil {
}
