// Stand-in for the service-desk platform's CacheUtil.
package com.adventnet.servicedesk.util;

public class CacheUtil {
}
