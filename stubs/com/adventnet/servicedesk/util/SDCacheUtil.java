// Stand-in for the service-desk platform's SDCacheUtil.
package com.adventnet.servicedesk.util;

public class SDCacheUtil {
}
