// Stand-in for the service-desk platform's AdminSettingsUtil.
package com.calvodex.servicedesk.utils;

public class AdminSettingsUtil {
}
