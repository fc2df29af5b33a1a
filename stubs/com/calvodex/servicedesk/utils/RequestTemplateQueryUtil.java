// Stand-in for the service-desk platform's RequestTemplateQueryUtil.
package com.calvodex.servicedesk.utils;

public class RequestTemplateQueryUtil {
}
