// Stand-in for the service-desk platform's SiteUtil.
package com.adventnet.servicedesk.setup.util;

public class SiteUtil {
}
