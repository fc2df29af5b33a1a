// Stand-in for the service-desk platform's GroupByClause.
package com.adventnet.ds.query;

public class GroupByClause {
}
