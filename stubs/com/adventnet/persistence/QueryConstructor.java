// Stand-in for the service-desk platform's QueryConstructor.
package com.adventnet.persistence;

public class QueryConstructor {
}
