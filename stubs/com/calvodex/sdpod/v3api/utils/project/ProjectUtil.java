// Stand-in for the service-desk platform's ProjectUtil.
package com.calvodex.sdpod.v3api.utils.project;

public class ProjectUtil {
}
