// Stand-in for the service-desk platform's SDRequestWrapper.
package com.calvodex.servicedesk.framework.util;

public class SDRequestWrapper {
}
