// Stand-in for the service-desk platform's DBUtilities.
package com.adventnet.servicedesk.utils;

public class DBUtilities {
}
