// Stand-in for the service-desk platform's SortColumn.
package com.adventnet.ds.query;

public class SortColumn {
}
