// Stand-in for the service-desk platform's Range.
package com.adventnet.ds.query;

public class Range {
}
