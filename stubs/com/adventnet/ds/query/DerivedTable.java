// Stand-in for the service-desk platform's DerivedTable.
package com.adventnet.ds.query;

public class DerivedTable {
}
