// Stand-in for the service-desk platform's SDResourceBundle.
package com.adventnet.servicedesk.utils;

public class SDResourceBundle {
}
