// Stand-in for the service-desk platform's LocaleUtil.
package com.adventnet.servicedesk.common;

public class LocaleUtil {
}
