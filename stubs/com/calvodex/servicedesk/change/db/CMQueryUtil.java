// Stand-in for the service-desk platform's CMQueryUtil.
package com.calvodex.servicedesk.change.db;

public class CMQueryUtil {
}
