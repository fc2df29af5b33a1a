// Stand-in for the service-desk platform's SelectQuery.
package com.adventnet.ds.query;

public class SelectQuery {
}
