// Stand-in for the service-desk platform's FormUtil.
package com.calvodex.servicedesk.utils;

public class FormUtil {
}
