// Stand-in for the service-desk platform's Column.
package com.adventnet.ds.query;

public class Column {
}
