// Stand-in for the service-desk platform's RequestMailUtil.
package com.calvodex.servicedesk.mailutils;

public class RequestMailUtil {
}
