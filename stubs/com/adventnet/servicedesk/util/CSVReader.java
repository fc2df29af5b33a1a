// Stand-in for the service-desk platform's CSVReader.
package com.adventnet.servicedesk.util;

public class CSVReader {
}
