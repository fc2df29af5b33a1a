// Stand-in for the service-desk platform's DataObject.
package com.adventnet.persistence;

public class DataObject {
}
