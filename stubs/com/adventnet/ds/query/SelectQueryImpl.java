// Stand-in for the service-desk platform's SelectQueryImpl.
package com.adventnet.ds.query;

public class SelectQueryImpl {
}
