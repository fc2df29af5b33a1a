// Stand-in for the service-desk platform's DCTechnicianUtil: technicians of the endpoint manager (DC).
package com.calvodex.servicedesk.setup.util;

public class DCTechnicianUtil {
}
