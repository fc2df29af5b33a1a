// Stand-in for the service-desk platform's TechnicianKeyUtil.
package com.calvodex.common.util;

public class TechnicianKeyUtil {
}
