// Stand-in for the service-desk platform's QueryUtil.
package com.adventnet.ds.query.util;

public class QueryUtil {
}
