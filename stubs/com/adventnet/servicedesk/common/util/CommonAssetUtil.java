// Stand-in for the service-desk platform's CommonAssetUtil.
package com.adventnet.servicedesk.common.util;

public class CommonAssetUtil {
}
