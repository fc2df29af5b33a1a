// Stand-in for the service-desk platform's DynamicUserImpl.
package com.adventnet.servicedesk.cmdb.util;

public class DynamicUserImpl {
}
