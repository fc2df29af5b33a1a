// Stand-in for the service-desk platform's Join.
package com.adventnet.ds.query;

public class Join {
}
