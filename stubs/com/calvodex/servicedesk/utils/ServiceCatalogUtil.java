// Stand-in for the service-desk platform's ServiceCatalogUtil.
package com.calvodex.servicedesk.utils;

public class ServiceCatalogUtil {
}
