// Stand-in for the service-desk platform's AssetUtil.
package com.adventnet.servicedesk.asset.util;

public class AssetUtil {
}
