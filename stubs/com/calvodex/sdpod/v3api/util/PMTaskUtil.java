// Stand-in for the service-desk platform's PMTaskUtil.
package com.calvodex.sdpod.v3api.util;

public class PMTaskUtil {
}
