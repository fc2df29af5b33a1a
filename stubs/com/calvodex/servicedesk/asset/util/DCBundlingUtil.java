// Stand-in for the service-desk platform's DCBundlingUtil.
package com.calvodex.servicedesk.asset.util;

public class DCBundlingUtil {
}
