// Stand-in for the service-desk platform's WritableDataObject.
package com.adventnet.persistence;

public class WritableDataObject {
}
