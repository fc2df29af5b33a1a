// Stand-in for the service-desk platform's DCTechnicianUtil.
package com.calvodex.servicedesk.setup.util;

public class DCTechnicianUtil {
}
