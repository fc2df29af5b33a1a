// Stand-in for the service-desk platform's CMDBApiUtil.
package com.calvodex.sdpod.v3api.utils;

public class CMDBApiUtil {
}
