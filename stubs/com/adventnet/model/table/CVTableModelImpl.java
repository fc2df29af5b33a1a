// Stand-in for the service-desk platform's CVTableModelImpl.
package com.adventnet.model.table;

public class CVTableModelImpl {
}
