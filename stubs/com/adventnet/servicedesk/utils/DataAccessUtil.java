// Stand-in for the service-desk platform's DataAccessUtil.
package com.adventnet.servicedesk.utils;

public class DataAccessUtil {
}
