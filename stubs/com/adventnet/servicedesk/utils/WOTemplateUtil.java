// Stand-in for the service-desk platform's WOTemplateUtil.
package com.adventnet.servicedesk.utils;

public class WOTemplateUtil {
}
