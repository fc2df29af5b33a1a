// Stand-in for the service-desk platform's Criteria.
package com.adventnet.ds.query;

public class Criteria {
}
