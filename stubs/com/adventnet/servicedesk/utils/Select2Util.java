// Stand-in for the service-desk platform's Select2Util.
package com.adventnet.servicedesk.utils;

public class Select2Util {
}
