// Stand-in for the service-desk platform's BillingTimerUtil.
package com.adventnet.servicedesk.workorder.util;

public class BillingTimerUtil {
}
