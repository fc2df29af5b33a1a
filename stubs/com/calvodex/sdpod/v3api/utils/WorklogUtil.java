// Stand-in for the service-desk platform's WorklogUtil.
package com.calvodex.sdpod.v3api.utils;

public class WorklogUtil {
}
