// Stand-in for the service-desk platform's DataAccess.
package com.adventnet.persistence;

public class DataAccess {
}
