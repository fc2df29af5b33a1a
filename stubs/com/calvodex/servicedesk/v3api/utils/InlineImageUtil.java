// Stand-in for the service-desk platform's InlineImageUtil.
package com.calvodex.servicedesk.v3api.utils;

public class InlineImageUtil {
}
