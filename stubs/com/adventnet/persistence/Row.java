// Stand-in for the service-desk platform's Row.
package com.adventnet.persistence;

public class Row {
}
