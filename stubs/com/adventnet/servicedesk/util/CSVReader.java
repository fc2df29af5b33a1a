// Stand-in for the service-desk platform's CSVReader.
package com.adventnet.servicedesk.util;

import java.io.InputStreamReader;
import java.util.Vector;

public class CSVReader {
    // TODO-H MSPImportCIAction.java:132 assign
    public Vector getAllFieldsInLine() {
        return null;
    }

    // TODO-H MSPImportCIAction.java:145 stmt
    public void close() {
    }

    public CSVReader(InputStreamReader arg0) {
    }

    public CSVReader() {
    }
}
