// Stand-in for the service-desk platform's WritableDataObject: a DataObject rows are added to.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
    public WritableDataObject() {
        super();
    }
}
