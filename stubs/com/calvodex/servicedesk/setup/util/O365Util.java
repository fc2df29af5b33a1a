// Stand-in for the service-desk platform's O365Util.
package com.calvodex.servicedesk.setup.util;

public class O365Util {
}
