// Stand-in for the service-desk platform's QueryConstants.
package com.adventnet.ds.query;

public class QueryConstants {
}
