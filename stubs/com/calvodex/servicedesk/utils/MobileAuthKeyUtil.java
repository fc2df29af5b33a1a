// Stand-in for the service-desk platform's MobileAuthKeyUtil.
package com.calvodex.servicedesk.utils;

public class MobileAuthKeyUtil {
}
