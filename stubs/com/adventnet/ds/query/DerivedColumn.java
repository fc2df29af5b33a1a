// Stand-in for the service-desk platform's DerivedColumn.
package com.adventnet.ds.query;

public class DerivedColumn {
}
