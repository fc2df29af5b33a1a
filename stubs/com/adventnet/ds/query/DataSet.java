// Stand-in for the service-desk platform's DataSet.
package com.adventnet.ds.query;

public class DataSet {
}
