// Stand-in for the service-desk platform's CSSUtil.
package com.calvodex.servicedesk.setup.util;

public class CSSUtil {
}
