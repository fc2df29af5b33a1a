// Stand-in for the service-desk platform's Operation.
package com.adventnet.ds.query;

public class Operation {
}
