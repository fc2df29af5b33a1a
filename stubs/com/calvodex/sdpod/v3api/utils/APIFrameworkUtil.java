// Stand-in for the service-desk platform's APIFrameworkUtil.
package com.calvodex.sdpod.v3api.utils;

public class APIFrameworkUtil {
}
