// Stand-in for the service-desk platform's CSVAssetUtil.
package com.adventnet.servicedesk.admin.util;

public class CSVAssetUtil {
}
