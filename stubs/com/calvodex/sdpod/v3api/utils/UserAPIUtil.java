// Stand-in for the service-desk platform's UserAPIUtil.
package com.calvodex.sdpod.v3api.utils;

public class UserAPIUtil {
}
