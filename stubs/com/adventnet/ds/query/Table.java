// Stand-in for the service-desk platform's Table.
package com.adventnet.ds.query;

public class Table {
}
