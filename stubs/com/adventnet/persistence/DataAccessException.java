// Stand-in for the service-desk platform's DataAccessException.
package com.adventnet.persistence;

public class DataAccessException {
}
