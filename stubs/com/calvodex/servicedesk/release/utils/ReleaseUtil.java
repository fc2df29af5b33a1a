// Stand-in for the service-desk platform's ReleaseUtil.
package com.calvodex.servicedesk.release.utils;

public class ReleaseUtil {
}
