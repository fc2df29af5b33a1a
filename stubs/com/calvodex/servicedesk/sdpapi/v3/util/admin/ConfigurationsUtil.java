// Stand-in for the service-desk platform's ConfigurationsUtil.
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

public class ConfigurationsUtil {
}
