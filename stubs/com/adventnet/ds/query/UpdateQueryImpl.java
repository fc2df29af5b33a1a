// Stand-in for the service-desk platform's UpdateQueryImpl.
package com.adventnet.ds.query;

public class UpdateQueryImpl {
}
