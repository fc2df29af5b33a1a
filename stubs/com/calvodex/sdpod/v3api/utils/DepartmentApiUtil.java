// Stand-in for the service-desk platform's DepartmentApiUtil.
package com.calvodex.sdpod.v3api.utils;

public class DepartmentApiUtil {
}
