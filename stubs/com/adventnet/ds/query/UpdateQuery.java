// Stand-in for the service-desk platform's UpdateQuery.
package com.adventnet.ds.query;

public class UpdateQuery {
}
